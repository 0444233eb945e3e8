/*
 * Shows a tabbed terminal in which each session keeps its own output text and working directory,
 * and runs typed commands in an Ubuntu userspace. AssistantTerminalPane keeps all UI state in
 * remembered Compose state: the session list, the active index, the command text and a running
 * flag. It passes that state to runCommand, which handles clear, exit and help itself and sends
 * every other command to exec on Dispatchers.IO. Each command is prefixed with a cd to the
 * session's tracked directory, and after a cd command the printed directory becomes the new one.
 * Results are written back through publishSession, which finds the session by id, and welcome
 * builds the banner that every new session starts with.
 */
package com.mz.game.feature.assistant.terminal

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mz.game.feature.assistant.linux.UbuntuUserspace
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.AiPermissionLevel
import com.mz.game.feature.assistant.shizuku.ShizukuBridge
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ARGB colors with full alpha. TerminalAccent marks the status line, the key labels and the
 * cursor.
 */
private val TerminalBg = Color(0xFF0D1117)
private val TerminalFg = Color(0xFFD1D5DB)
private val TerminalAccent = Color(0xFF7EE787)

/** Multi-session terminal pane; commands run in the installed Ubuntu userspace. */
@Composable
fun AssistantTerminalPane(workspace: File) {
    val context = LocalContext.current
    // The store supplies the permission level, which is shown in the status line and in each
    // welcome banner.
    val store = remember { AiOnboardingStore(context) }
    val scope = rememberCoroutineScope()
    // The app starts with one session whose output is the welcome banner. Because remember keeps
    // the list across recompositions, session ids stay stable. Each id is the first six characters
    // of a random UUID, and publishSession uses it to find the session.
    val sessions = remember {
        mutableStateListOf(
            TerminalSession(
                id = UUID.randomUUID().toString().take(6),
                title = "会话 1",
                cwd = workspace.absolutePath,
                output = welcome(context, workspace, store),
            ),
        )
    }
    val activeIndex = remember { mutableIntStateOf(0) }
    val command = remember { mutableStateOf("") }
    // While true, the text field is disabled and runCommand ignores new commands, so each pane
    // runs at most one command at a time.
    val running = remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    // If activeIndex is past the end of the list, nothing is drawn in this pass. The close and
    // exit handlers keep the index within range.
    val active = sessions.getOrNull(activeIndex.intValue) ?: return

    // Keyed on the output string, so each change restarts the effect and animates to the bottom of
    // the scroll range at that moment.
    LaunchedEffect(active.output) { scroll.animateScrollTo(scroll.maxValue) }
    val keyScroll = rememberScrollState()
    val userspace = UbuntuUserspace(context)
    // This is rebuilt on every recomposition, so ready() and the permission level are checked
    // again each time.
    val status = (if (userspace.ready()) "终端环境已装好" else "未安装终端环境") +
        "  " + active.cwd + "  " + store.permissionLevel().label

    Column(Modifier.fillMaxSize().background(TerminalBg)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ScrollableTabRow(
                selectedTabIndex = activeIndex.intValue.coerceAtMost(sessions.lastIndex),
                modifier = Modifier.weight(1f),
                containerColor = androidx.compose.ui.graphics.Color(0xFF161B22),
                contentColor = TerminalFg,
                edgePadding = 8.dp,
            ) {
                sessions.forEachIndexed { index, session ->
                    Tab(
                        selected = index == activeIndex.intValue,
                        onClick = { activeIndex.intValue = index },
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    session.title,
                                    fontSize = 12.sp,
                                    fontFamily = FontFamily.Monospace,
                                )
                                // Close buttons appear only when there is more than one session.
                                // Together with the size check on exit, this means one session
                                // always remains.
                                if (sessions.size > 1) {
                                    IconButton(
                                        onClick = {
                                            sessions.removeAt(index)
                                            if (index < activeIndex.intValue) {
                                                activeIndex.intValue -= 1
                                            } else if (activeIndex.intValue >= sessions.size) {
                                                activeIndex.intValue = sessions.lastIndex
                                            }
                                        },
                                    ) {
                                        Icon(
                                            Icons.Filled.Close,
                                            contentDescription = "关闭会话",
                                            tint = TerminalFg,
                                        )
                                    }
                                }
                            }
                        },
                    )
                }
            }
            // The new session opens in the workspace and becomes active. Its title number is the
            // count plus one, so numbers can repeat after tabs are closed.
            IconButton(
                onClick = {
                    sessions += TerminalSession(
                        id = UUID.randomUUID().toString().take(6),
                        title = "会话 ${sessions.size + 1}",
                        cwd = workspace.absolutePath,
                        output = welcome(context, workspace, store),
                    )
                    activeIndex.intValue = sessions.lastIndex
                },
            ) { Icon(Icons.Filled.Add, contentDescription = "新建会话", tint = TerminalFg) }
        }
        Text(
            status,
            color = TerminalAccent,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
        )
        // weight(1f) gives the output all the height the other rows leave free. The shared scroll
        // state lets the effect above follow new output.
        Text(
            active.output,
            color = TerminalFg,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .verticalScroll(scroll),
        )
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(keyScroll)
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Tab and Esc append their control characters to the command field. Ctrl-C, Home and
            // ls run at once through runCommand, so they are ignored while another command is
            // running, like typed input.
            listOf(
                "Tab" to "\t",
                "Esc" to "\u001b",
                "Ctrl-C" to "\u0003",
                "↑" to "",
                "↓" to "",
                "Home" to "cd ~",
                "ls" to "ls -la",
            ).forEach { (label, text) ->
                TextButton(
                    onClick = {
                        when (label) {
                            "Ctrl-C" -> runCommand(sessions, scope, running, command, activeIndex, context, "kill -INT \$\$")
                            "Home" -> runCommand(sessions, scope, running, command, activeIndex, context, "cd ${workspace.absolutePath}")
                            "ls" -> runCommand(sessions, scope, running, command, activeIndex, context, "ls -la")
                            else -> command.value += text
                        }
                    },
                ) {
                    Text(
                        label,
                        color = TerminalAccent,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        // On Done, the raw field text is passed in; runCommand trims it and clears the field.
        TextField(
            value = command.value,
            onValueChange = { command.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !running.value,
            textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
            placeholder = { Text("在此输入终端命令，回车执行。输入 help 或 clear。") },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = { runCommand(sessions, scope, running, command, activeIndex, context, command.value) },
            ),
            singleLine = true,
            colors = TextFieldDefaults.colors(
                focusedTextColor = TerminalFg,
                unfocusedTextColor = TerminalFg,
                focusedContainerColor = androidx.compose.ui.graphics.Color(0xFF161B22),
                unfocusedContainerColor = androidx.compose.ui.graphics.Color(0xFF161B22),
                cursorColor = TerminalAccent,
                focusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
                unfocusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
            ),
        )
    }
}

/**
 * Runs one command line for the active session. clear, exit and the empty string are handled at
 * once on the calling thread. Every other command echoes a "$ " line, sets running, and finishes
 * in a coroutine that appends the result and resets running.
 */
private fun runCommand(
    sessions: androidx.compose.runtime.snapshots.SnapshotStateList<TerminalSession>,
    scope: kotlinx.coroutines.CoroutineScope,
    running: androidx.compose.runtime.MutableState<Boolean>,
    command: androidx.compose.runtime.MutableState<String>,
    activeIndex: androidx.compose.runtime.MutableIntState,
    context: Context,
    raw: String,
) {
    val text = raw.trim()
    // Empty input and input arriving while a command runs are dropped. The field is not cleared in
    // those cases.
    if (text.isEmpty() || running.value) return
    command.value = ""
    val current = sessions.getOrNull(activeIndex.intValue) ?: return
    if (text == "clear") {
        current.output = ""
        // Writing the copy into the slot is the change the state list sees. Setting current.output
        // alone is not a list write.
        sessions[activeIndex.intValue] = current.copy()
        return
    }
    if (text == "exit") {
        // exit in the only session does nothing except clear the field.
        if (sessions.size > 1) {
            sessions.removeAt(activeIndex.intValue)
            activeIndex.intValue = activeIndex.intValue.coerceAtMost(sessions.lastIndex)
        }
        return
    }
    current.output = current.output + "\n$ $text\n"
    sessions[activeIndex.intValue] = current.copy()
    // Set before launching, so any further call returns early until this coroutine clears the
    // flag.
    running.value = true
    // The coroutine keeps the current object and mutates it. The tab may be switched or closed
    // before it finishes, which is why results are published by id rather than by index.
    scope.launch {
        val userspace = UbuntuUserspace(context)
        if (!userspace.ready()) {
            current.output = current.output +
                "还没装终端环境。去权限页点「终端环境」装好，才能跑电脑命令。\n"
            publishSession(sessions, current)
            running.value = false
            return@launch
        }
        // cd runs in a subshell, so print the resulting directory to track it
        // Every command first changes to the tracked cwd of this session.
        val cwdPrefix = "cd '" + current.cwd.replace("'", "'\\''") + "' 2>/dev/null; "
        val prepared = when {
            // help returns null here and prints its text locally instead of calling exec.
            text == "help" -> null
            // cd runs in its own shell call, so the rewrite prints the new directory. For example,
            // "cd /tmp" ends as "cd /tmp >/dev/null && pwd" and prints "/tmp". If cd fails, pwd is
            // skipped.
            text.startsWith("cd") -> "$cwdPrefix$text >/dev/null && pwd"
            else -> cwdPrefix + text
        }
        if (prepared == null) {
            current.output = current.output +
                "clear 清屏；exit 关闭会话；cd 切换目录。命令在已安装的终端环境里执行。\n"
            publishSession(sessions, current)
            running.value = false
            return@launch
        }
        // exec runs off the main thread. Its returned text, which may span several lines, is
        // appended in full.
        val result = withContext(Dispatchers.IO) { userspace.exec(prepared) }
        if (text.startsWith("cd")) {
            // For example, with cwd /home/u, "cd .." runs as cd '/home/u' 2>/dev/null; cd ..
            // >/dev/null && pwd, which prints /home. The last output line starting with "/" is
            // taken as the new cwd. If no line starts with "/", cwd stays unchanged.
            val lastPath = result.lineSequence()
                .map { it.trim() }
                .lastOrNull { it.startsWith("/") }
            if (lastPath != null) current.cwd = lastPath
        }
        // Trailing whitespace is trimmed and exactly one newline is added, so output from several
        // commands does not collect blank lines.
        current.output = current.output + result.trimEnd() + "\n"
        publishSession(sessions, current)
        running.value = false
    }
}

private fun publishSession(
    sessions: androidx.compose.runtime.snapshots.SnapshotStateList<TerminalSession>,
    session: TerminalSession,
) {
    // If the session was closed while its command ran, no slot matches, and the appended output is
    // not written back to the list.
    val slot = sessions.indexOfFirst { it.id == session.id }
    if (slot >= 0) sessions[slot] = session.copy()
}

/**
 * Builds the text a new session starts with: readiness, workspace path and permission level, with
 * extra hint lines when they apply, and ending with a blank line.
 */
private fun welcome(context: Context, workspace: File, store: AiOnboardingStore): String {
    val ready = UbuntuUserspace(context).ready()
    val level = store.permissionLevel()
    val builder = StringBuilder()
    builder.appendLine("萌宅终端  " + (if (ready) "终端环境已装好" else "未安装终端环境"))
    builder.appendLine("工作区 " + workspace.absolutePath)
    builder.appendLine("权限级别 " + level.label)
    if (!ready) builder.appendLine("还没装终端环境。去权限页装好之后，才能在这里跑电脑命令。")
    // The Shizuku hint appears only at the DEBUGGER level, and only while ShizukuBridge reports it
    // is not ready.
    if (level == AiPermissionLevel.DEBUGGER && !ShizukuBridge.isReady()) {
        builder.appendLine("调试权限还没就绪：先装好并打开 Shizuku，再点授权，系统命令才能用更高权限。")
    }
    builder.appendLine("输入 help 查看命令。装软件、换软件源在「扩展」页。")
    builder.appendLine("打开应用会走 App 自己的方式，不靠没有权限的系统命令。")
    builder.appendLine()
    return builder.toString()
}
