package com.mz.game.feature.other

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.launch

/**
 * Lugu 帮助页：炼妖壶教程（[IslandTutorialCopy]），安装内置炼妖壶（仅当安装包随应用打包时），
 * 打开炼妖壶，或前往应用商店获取麓谷社区。
 */
@Composable
fun LuguHelpScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val hasBundledApk = remember { IslandApkInstaller.hasBundledApk(context) }
    var installing by remember { mutableStateOf(false) }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("Lugu 使用帮助") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                text = IslandTutorialCopy.HERO_TITLE,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = IslandTutorialCopy.HERO_SUBTITLE,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            HelpCard(title = IslandTutorialCopy.WHY_TITLE, body = IslandTutorialCopy.WHY_BODY)

            IslandTutorialCopy.STEPS.forEachIndexed { index, step ->
                HelpCard(title = "${index + 1}. ${step.title}", body = step.body, tip = step.tip)
            }

            // The installer is offered only when the APK is packed into the app's assets.
            if (hasBundledApk) {
                Button(
                    onClick = {
                        scope.launch {
                            installing = true
                            IslandApkInstaller.installBundledApkAsync(context)
                                .onFailure { showErrorToast(context, it, "安装失败") }
                            installing = false
                        }
                    },
                    enabled = !installing,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                ) {
                    Text(if (installing) "准备安装…" else "安装炼妖壶")
                }
            }
            OutlinedButton(
                onClick = {
                    IslandApkInstaller.openIslandApp(context)
                        .onFailure { showErrorToast(context, it, "无法打开炼妖壶") }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
            ) {
                Text("打开炼妖壶")
            }
            OutlinedButton(
                onClick = {
                    IslandApkInstaller.openAppStoreForLugu(context)
                        .onFailure { showErrorToast(context, it, "无法打开应用商店") }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
            ) {
                Text("获取麓谷社区")
            }

            Text(
                text = "常见问题",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            IslandTutorialCopy.FAQ.forEach { faq ->
                HelpCard(title = faq.question, body = faq.answer)
            }
        }
    }
}

@Composable
private fun HelpCard(title: String, body: String, tip: String? = null) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(text = title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(text = body, style = MaterialTheme.typography.bodyMedium)
            tip?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
