/*
 * Runs an assistant shell command and returns one text result, with the executor chosen from the
 * stored onboarding permission level. exec trims the command and tries three routes in order.
 * First, AmStart on the main thread handles am-start commands, unless root or a ready Shizuku is
 * available. Next, the Ubuntu userspace takes commands that look like Linux. Otherwise the command
 * goes to su, Shizuku newProcess or LocalProcess. On the Shizuku path the command becomes an argv
 * or an sh -c call, and the remote process is retained while daemon threads drain stdout and
 * stderr under a timeout. The process is released afterward. Results built by formatResult are
 * capped at MAX_CHARS.
 */
package com.mz.game.feature.assistant.shizuku

import android.content.Context
import android.os.ParcelFileDescriptor
import com.mz.game.feature.assistant.apps.AmStart
import com.mz.game.feature.assistant.linux.UbuntuUserspace
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.AiPermissionLevel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import moe.shizuku.server.IRemoteProcess
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.InterruptedIOException
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

/**
 * 按 onboarding 权限级别选择 shell 后端。
 *
 * - am start 命令在非 ROOT 且 Shizuku 不可用时走 [AmStart]；Ubuntu 用户空间就绪且命令像 Linux 命令时走 [UbuntuUserspace]。
 * - ROOT：su -c
 * - DEBUGGER：Shizuku 服务 newProcess；未就绪时返回提示。
 * - 其他：本地 [LocalProcess]。
 */
object AssistantShell {

    /**
     * Character cap applied to each stream in readPfd and again to the whole formatted result.
     */
    private const val MAX_CHARS = 12_000
    const val TIMEOUT_SEC = 30L

    suspend fun exec(context: Context, command: String, cwd: File?, timeoutSec: Long = TIMEOUT_SEC): String = withContext(Dispatchers.IO) {
        val trimmed = command.trim()
        if (trimmed.isEmpty()) return@withContext "命令为空"
        val level = AiOnboardingStore(context).permissionLevel()
        // True only when a privileged backend exists, which means ROOT, or DEBUGGER with Shizuku
        // ready; in that case am-start commands skip AmStart and use that backend.
        val debuggerHardened = when (level) {
            AiPermissionLevel.ROOT -> true
            AiPermissionLevel.DEBUGGER -> ShizukuBridge.isReady()
            else -> false
        }
        if (AmStart.matches(trimmed) && !debuggerHardened) {
            // AmStart.run runs on the main dispatcher; any exception becomes the result text,
            // using its message or the fallback text when the message is null.
            return@withContext withContext(Dispatchers.Main) {
                runCatching { AmStart.run(context, trimmed) }
                    .getOrElse { it.message ?: "am start 失败" }
            }
        }
        val ubuntu = UbuntuUserspace(context)
        // This check comes before the permission dispatch, so a Linux-looking command goes to
        // Ubuntu even under ROOT or DEBUGGER.
        if (ubuntu.ready() && UbuntuUserspace.looksLikeLinux(trimmed)) {
            return@withContext ubuntu.exec(trimmed)
        }
        when (level) {
            AiPermissionLevel.ROOT -> execRoot(trimmed, cwd, timeoutSec)
            AiPermissionLevel.DEBUGGER -> execViaShizuku(trimmed, cwd, timeoutSec)
            else -> LocalProcess.run(trimmed, cwd, timeoutSec)
        }
    }

    /** 通过 Shizuku 服务 newProcess 执行命令。 */
    internal fun execViaShizuku(command: String, cwd: File?, timeoutSec: Long = TIMEOUT_SEC): String =
        execDebugger(command, cwd, timeoutSec)

    /** 当前后端描述。 */
    fun channelLabel(context: Context): String {
        val level = AiOnboardingStore(context).permissionLevel()
        return when (level) {
            AiPermissionLevel.DEBUGGER ->
                if (ShizukuBridge.isReady()) "Shizuku newProcess" else "Shizuku 未就绪"
            AiPermissionLevel.ROOT -> "root su -c"
            else -> "local sh"
        }
    }

    private fun execDebugger(command: String, cwd: File?, timeoutSec: Long): String {
        if (!ShizukuBridge.isReady()) {
            return "当前是调试权限，但 Shizuku 未就绪。请先启动并授权 Shizuku。"
        }
        // A null service yields an error text instead of throwing.
        val service = ShizukuProcess.service() ?: return "Shizuku 服务不可用"
        val bg = isBackgroundCommand(command)
        // Unquoted operators need a shell; plain commands are split and run directly. Example: "ls
        // -l /sdcard" becomes [ls, -l, /sdcard], while "ls | wc" becomes [sh, -e, -c, ls | wc].
        val argv = if (containsShellOperators(command)) arrayOf("sh", "-e", "-c", command) else parseCommand(command)
        // The return inside onFailure leaves execDebugger itself with the error text; a null
        // process gives a separate message.
        val created = runCatching {
            service.newProcess(argv, null, cwd?.absolutePath)
        }.onFailure { return "Shizuku newProcess 失败: ${it.message}" }.getOrNull() ?: return "Shizuku 未能创建进程"
        // retain and release bracket drainRemote in try/finally, so release happens even if
        // draining throws.
        ShizukuProcess.retain(created)
        return try {
            drainRemote(created, bg, timeoutSec)
        } finally {
            ShizukuProcess.release(created)
        }
    }

    private fun drainRemote(process: IRemoteProcess, background: Boolean, timeoutSec: Long): String {
        // Stdin is closed at once, so the command receives no input.
        runCatching { process.outputStream?.close() }
        val stdoutPfd = runCatching { process.inputStream }.getOrNull()
        val stderrPfd = runCatching { process.errorStream }.getOrNull()
        // For a trailing-& command the pipes are closed unread and no exit code is reported.
        if (background) {
            runCatching { stdoutPfd?.close() }
            runCatching { stderrPfd?.close() }
            return "已在后台启动"
        }

        val stdoutRef = AtomicReference("")
        val stderrRef = AtomicReference("")
        // Each stream is read on its own daemon thread while this thread waits, so neither pipe is
        // left unread; texts come back through the AtomicReferences.
        val outThread = thread(name = "mz-shizuku-out", isDaemon = true) {
            stdoutRef.set(readPfd(stdoutPfd))
        }
        val errThread = thread(name = "mz-shizuku-err", isDaemon = true) {
            stderrRef.set(readPfd(stderrPfd))
        }
        // On timeout the process is destroyed and each reader gets 400 ms to publish; the result
        // uses exit -1 plus a timeout note.
        val done = waitRemote(process, timeoutSec)
        if (!done) {
            runCatching { process.destroy() }
            outThread.join(400)
            errThread.join(400)
            val timedOut = formatResult(-1, stdoutRef.get(), stderrRef.get(), "命令超时（${timeoutSec}秒）")
            runCatching { stdoutPfd?.close() }
            runCatching { stderrPfd?.close() }
            return timedOut
        }
        // Each reader gets up to 1.2 s to reach end of stream; a reader that has not finished
        // leaves its reference at "". The exit code falls back to -1 if waitFor throws.
        outThread.join(1_200)
        errThread.join(1_200)
        val exit = runCatching { process.waitFor() }.getOrDefault(-1)
        runCatching { stdoutPfd?.close() }
        runCatching { stderrPfd?.close() }
        return formatResult(exit, stdoutRef.get(), stderrRef.get())
    }

    private fun waitRemote(process: IRemoteProcess, timeoutSec: Long): Boolean {
        // Only an exception from waitForTimeout leads to the fallback; a successful call's answer
        // is returned as is.
        val api = runCatching { process.waitForTimeout(timeoutSec, "SECONDS") }
        if (api.isSuccess) return api.getOrDefault(false)

        // waitForTimeout 不可用时，改用守护线程等待进程结束
        val waiter = thread(name = "mz-shizuku-wait", isDaemon = true) {
            runCatching { process.waitFor() }
        }
        // Example: timeoutSec 30 joins for 30000 ms; a still-alive waiter means not done, and that
        // daemon thread is left running.
        waiter.join(timeoutSec * 1000)
        return !waiter.isAlive
    }

    private fun readPfd(pfd: ParcelFileDescriptor?): String {
        pfd ?: return ""
        // Only messages containing "read interrupted" cause a 500 ms sleep and a retry. Other
        // InterruptedIOExceptions return at once. After three interrupted attempts, the last
        // message is returned.
        var interrupted: InterruptedIOException? = null
        // 读取被 "read interrupted" 中断时最多重试 3 次
        repeat(3) {
            try {
                val sb = StringBuilder()
                BufferedReader(InputStreamReader(FileInputStream(pfd.fileDescriptor), Charsets.UTF_8), 8192).use { reader ->
                    var line: String?
                    while (run {
                            line = reader.readLine()
                            line
                        } != null) {
                        // Reading continues past the cap to drain the pipe, but nothing is
                        // appended once the cap is reached. Example: at 11,990 chars a 50-char
                        // line is still appended, giving 12,041, and the take below cuts this to
                        // 12,000.
                        if (sb.length < MAX_CHARS) sb.append(line).append('\n')
                    }
                }
                return sb.toString().take(MAX_CHARS)
            } catch (e: InterruptedIOException) {
                interrupted = e
                if (e.message?.contains("read interrupted") == true) Thread.sleep(500)
                else return "读取中断: ${e.message}"
            } catch (e: Exception) {
                return e.message.orEmpty()
            }
        }
        return interrupted?.message.orEmpty()
    }

    private fun execRoot(command: String, cwd: File?, timeoutSec: Long): String {
        // Uses the first su among these fixed paths that is executable.
        val su = listOf("/system/bin/su", "/system/xbin/su", "/sbin/su")
            .firstOrNull { File(it).canExecute() } ?: return "当前是 ROOT 权限，但未检测到可执行的 su。"
        // cwd is applied as a quoted cd inside the su command, because LocalProcess is given no
        // working directory here.
        val full = cwd?.let { "cd ${shellQuote(it.absolutePath)} && $command" } ?: command
        return LocalProcess.run(arrayOf(su, "-c", full), null, timeoutSec)
    }

    /**
     * The output is an optional note line, then "exit=N", then stdout, then stderr after a
     * separator. Each stream is trimmed at the end and left out when empty.
     */
    internal fun formatResult(exit: Int, stdout: String, stderr: String, note: String? = null): String {
        val sb = StringBuilder().apply {
            note?.let { append(it).append('\n') }
            append("exit=").append(exit)
            stdout.trimEnd().takeIf { it.isNotEmpty() }?.let { append('\n').append(it) }
            stderr.trimEnd().takeIf { it.isNotEmpty() }?.let { append("\n--- stderr ---\n").append(it) }
        }
        return sb.toString().take(MAX_CHARS)
    }

    /**
     * Tracks single quotes, double quotes and backslash escapes; an operator character counts only
     * outside quotes and not right after an unescaped backslash. Examples: echo 'a|b' and echo
     * a\|b give false, while echo a|b gives true.
     */
    internal fun containsShellOperators(command: String): Boolean {
        var idx = 0
        var inSingle = false
        var inDouble = false
        var escaped = false
        while (idx < command.length) {
            val c = command[idx]
            if (c == '\\' && !escaped) {
                escaped = true
                idx++
                continue
            }
            when {
                c == '\'' && !escaped && !inDouble -> inSingle = !inSingle
                c == '"' && !escaped && !inSingle -> inDouble = !inDouble
                !inSingle && !inDouble && !escaped && (c == '|' || c == '&' || c == '>' || c == '<' || c == ';') -> return true
            }
            escaped = false
            idx++
        }
        return false
    }

    internal fun isBackgroundCommand(command: String): Boolean {
        val end = command.trimEnd()
        // A single trailing & marks a background command; a trailing && does not.
        return end.endsWith("&") && !end.endsWith("&&")
    }

    /**
     * Splits on plain spaces outside quotes and drops the quote characters. A backslash escapes
     * only a following quote and is otherwise kept. Example: say "a b" \'x gives [say, a b, 'x].
     */
    internal fun parseCommand(command: String): Array<String> {
        val parts = ArrayList<String>()
        val current = StringBuilder()
        var inSingle = false
        var inDouble = false
        var i = 0
        while (i < command.length) {
            val c = command[i]
            when {
                c == '\\' && i + 1 < command.length && (command[i + 1] == '"' || command[i + 1] == '\'') ->
                    current.append(command[i + 1]).also { i += 1 }
                c == '\'' && !inDouble -> inSingle = !inSingle
                c == '"' && !inSingle -> inDouble = !inDouble
                c == ' ' && !inSingle && !inDouble -> if (current.isNotEmpty()) {
                    parts.add(current.toString())
                    current.clear()
                }
                else -> current.append(c)
            }
            i++
        }
        if (current.isNotEmpty()) parts.add(current.toString())
        return parts.toTypedArray()
    }

    /**
     * Wraps the path in single quotes and turns each embedded ' into '\''. Example: it's becomes
     * 'it'\''s'.
     */
    internal fun shellQuote(path: String): String = "'${path.replace("'", "'\\''")}'"
}
