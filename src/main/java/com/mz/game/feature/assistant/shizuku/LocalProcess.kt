/*
 * Runs a local child process, either a shell command string or an argument vector, with a timeout,
 * and returns its combined output formatted by AssistantShell.formatResult. A daemon thread drains
 * the merged stdout/stderr into a StringBuilder that is locked on itself. Meanwhile the calling
 * thread waits up to timeoutSec. On expiry the child is killed and the result carries exit code -1
 * and a timeout message.
 */
package com.mz.game.feature.assistant.shizuku

import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

object LocalProcess {

    private const val MAX_CHARS = 12_000

    /**
     * Wrapping the string in sh -c lets the shell interpret pipes, redirections and globbing in
     * it.
     */
    fun run(command: String, cwd: File?, timeoutSec: Long): String =
        run(arrayOf("sh", "-c", command), cwd, timeoutSec)

    fun run(argv: Array<String>, cwd: File?, timeoutSec: Long): String {
        val pb = ProcessBuilder(*argv).redirectErrorStream(true)
        if (cwd != null) pb.directory(cwd)
        val process = pb.start()
        // Closing stdin at once means a child that reads input sees end of stream instead of
        // waiting until the timeout.
        runCatching { process.outputStream.close() }

        val out = StringBuilder()
        // Drains merged stdout/stderr so the child never blocks on a full pipe; output is capped at MAX_CHARS.
        val reader = thread(name = "mz-shell-out", isDaemon = true) {
            process.inputStream.bufferedReader().use { br ->
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    synchronized(out) {
                        // The cap is checked before appending, so the buffer can pass MAX_CHARS by
                        // one line. For example, 11,990 chars plus a 50-char line and its newline
                        // gives 12,041, which snapshot trims back to 12,000.
                        if (out.length < MAX_CHARS) out.appendLine(line)
                    }
                }
            }
        }

        val done = process.waitFor(timeoutSec, TimeUnit.SECONDS)
        if (!done) {
            process.destroyForcibly()
            // The join is bounded so that a reader still blocked after the kill cannot stretch the
            // call much past the timeout.
            reader.join(400)
            return AssistantShell.formatResult(
                -1,
                snapshot(out),
                "",
                "命令超时（${timeoutSec}秒）",
            )
        }
        reader.join(800)
        // exitValue is read only here, after waitFor reported exit; on a live process it would
        // throw.
        return AssistantShell.formatResult(process.exitValue(), snapshot(out), "")
    }

    private fun snapshot(out: StringBuilder): String =
        synchronized(out) { out.toString().take(MAX_CHARS) }
}
