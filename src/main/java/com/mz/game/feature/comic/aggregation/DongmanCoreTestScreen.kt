@file:Suppress("DEPRECATION")

package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.google.gson.Gson
import com.mz.game.data.remote.dongman.DongmanConfig
import com.mz.game.data.remote.dongman.DongmanCoreClient
import com.mz.game.data.repository.DongmanRepository
import kotlinx.coroutines.launch

/**
 * 动漫调试页：本机环境与连接参数，强制重新初始化，以及频道接口的试调用结果。
 */
@Composable
fun DongmanCoreTestScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val env = remember { runCatching { DongmanCoreClient.envSnapshot(context) }.getOrNull() }
    val output = remember { mutableStateOf("") }
    val running = remember { mutableStateOf(false) }

    fun run(label: String, block: suspend () -> String) {
        running.value = true
        scope.launch {
            val text = runCatching { block() }.getOrElse { "失败：${it.message ?: it.javaClass.simpleName}" }
            output.value = "[$label]\n$text"
            running.value = false
        }
    }

    Column(modifier = modifier.verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("动漫调试", style = MaterialTheme.typography.titleMedium)
        }
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val lines = buildList {
                if (env != null) {
                    add("包名：${env.packageName}")
                    add("版本：${env.versionName} (${env.versionCode})")
                    add("设备：${env.deviceId}")
                    add("ABI：${env.abi}")
                }
                add("接口：${DongmanConfig.API_HOST}")
                add("解析：${DongmanConfig.PLAY_ENDPOINT}")
            }
            Text(lines.joinToString("\n"), style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(enabled = !running.value, onClick = { run("重新初始化") { DongmanCoreClient.forceReinit(context) } }) {
                    Text("强制重新初始化")
                }
                OutlinedButton(
                    enabled = !running.value,
                    onClick = {
                        run("频道接口") {
                            val channels = DongmanRepository().fetchChannels(context).getOrThrow()
                            DongmanCoreClient.prettyOrRaw(Gson().toJson(channels))
                        }
                    },
                ) { Text("测试频道接口") }
            }
            if (output.value.isNotEmpty()) {
                Surface(color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth()) {
                    SelectionContainer {
                        Text(
                            output.value,
                            modifier = Modifier.padding(8.dp),
                            style = MaterialTheme.typography.bodySmall,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
    }
}
