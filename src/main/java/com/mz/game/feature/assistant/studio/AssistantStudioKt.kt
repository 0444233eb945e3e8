/*
 * Shows a workspace pane that edits text files under root, saves SSH settings and starts a Ubuntu
 * userspace. All UI state lives in remembered mutable states, so the values survive recomposition
 * and each edit recomposes the pane. Picking a file reads it into an editable buffer, and the save
 * button writes that buffer back to the selected file. The SSH fields are seeded once from the
 * onboarding store and reach the store only when the save SSH button is pressed.
 */
package com.mz.game.feature.assistant.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mz.game.feature.assistant.i18n.AssistantLang
import com.mz.game.feature.assistant.linux.UbuntuUserspace
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.ui.AssistantPaneColumn
import java.io.File
import kotlinx.coroutines.launch
import kotlin.io.writeText

@Composable
fun WorkspaceStudioPane(
    root: File
) {
    val context = LocalContext.current
    // remember keeps a single store and userspace instance across recompositions instead of
    // building new ones each time.
    val store = remember { AiOnboardingStore(context) }
    val userspace = remember { UbuntuUserspace(context) }
    val scope = rememberCoroutineScope()
    // The list is computed on first composition and refreshed only by the save button, so files
    // changed elsewhere appear after the next save.
    val files = remember { mutableStateOf(listFiles(root)) }
    // Stays null until a file is read successfully, and while it is null the save button writes
    // nothing.
    val current = remember { mutableStateOf<File?>(null) }
    val content = remember { mutableStateOf("") }
    // Seeded from the store once, so edits in the fields stay local until the save SSH button is
    // pressed.
    val host = remember { mutableStateOf(store.sshHost()) }
    val port = remember { mutableStateOf(store.sshPort().toString()) }
    val user = remember { mutableStateOf(store.sshUser()) }
    val pass = remember { mutableStateOf(store.sshPassword()) }
    // Holds the latest status message, starting from the userspace status and then replaced by
    // start, save and read results.
    val log = remember { mutableStateOf(userspace.status()) }
    AssistantPaneColumn {
        Text("工作区 / 编辑器 / SSH / Ubuntu", fontWeight = FontWeight.SemiBold)
        Text(AssistantLang.t(context, "editor") + " " + AssistantLang.t(context, "ssh") + " " + AssistantLang.t(context, "ubuntu"), style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = {
                scope.launch {
                    // start runs inside a coroutine tied to this composition, and its Boolean
                    // result picks one of two messages.
                    log.value = userspace.start().let { status -> if (status) "Ubuntu 用户态已启动" else "Ubuntu 用户态启动失败" }
                }
            }) {
                Text("启动 ubuntu")
            }
            // The port text goes through toIntOrNull, so "2222" becomes 2222 while "" or "abc"
            // becomes 22.
            OutlinedButton(onClick = {
                store.saveSsh(host.value, port.value.toIntOrNull() ?: 22, user.value, pass.value)
                log.value = "已保存 SSH"
            }) {
                Text("保存 SSH")
            }
        }
        OutlinedTextField(value = host.value, onValueChange = { host.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("主机") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = port.value, onValueChange = { port.value = it }, modifier = Modifier.width(100.dp), label = { Text("端口") })
            OutlinedTextField(value = user.value, onValueChange = { user.value = it }, modifier = Modifier.weight(1f), label = { Text("用户名") })
        }
        OutlinedTextField(value = pass.value, onValueChange = { pass.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text("密码") })
        Text(log.value, style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)

        Row(modifier = Modifier.height(180.dp).fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            LazyColumn(modifier = Modifier.weight(0.4f)) {
                // Rows are keyed by absolute path so each row keeps its identity when the list is
                // refreshed, which means the paths must be unique.
                items(files.value, key = { it.absolutePath }) { file ->
                    OutlinedButton(onClick = {
                        runCatching { file.readText() }.onSuccess { text ->
                            current.value = file
                            // current and content change together only on a successful read, so a
                            // failed read leaves the previous file and buffer in place and only
                            // logs the file name and error message.
                            content.value = text
                        }.onFailure { e -> log.value = "读取失败: " + file.name + " " + (e.message ?: "") }
                    }) {
                        Text(file.name, maxLines = 1, overflow = TextOverflow.Ellipsis, fontFamily = FontFamily.Monospace)
                    }
                }
            }
            // The 0.4 and 0.6 weights split the fixed 180dp row between the file list and the
            // editor.
            OutlinedTextField(value = content.value, onValueChange = { content.value = it }, modifier = Modifier.weight(0.6f).fillMaxSize(), textStyle = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
        }
        // writeText replaces the whole file with the buffer, and the list is rebuilt afterwards.
        Button(onClick = {
            current.value?.writeText(content.value)
            files.value = listFiles(root)
        }, modifier = Modifier.fillMaxWidth()) {
            Text("保存")
        }
    }
}
