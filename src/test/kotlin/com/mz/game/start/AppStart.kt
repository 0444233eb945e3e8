package com.mz.game.start

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.mz.game.standin.StandIn
import com.mz.game.testing.AppHost
import com.mz.game.testing.MainLooperToast
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's launcher (README "Start the app"; run.sh). Robolectric plays the device: the
 * stand-in servers start, MzApplication and MainActivity are created by the host, the UI settles,
 * then the steps of `-Dstart.steps=<file>` run, one a line (README's steps table):
 * `tap <text> [#n]`, `tapat <x> <y>`, `type <field label or index> <text>`, `enter`,
 * `code <field label> <address>`, `pick <file> [<file>…]`, `swipe up|down|left|right`, `back`, `restart`, `wait <ms>`,
 * `shot <file.png>`, `dump` (blank lines and lines starting with # are skipped). At the end the
 * screen's texts are printed and a screenshot is saved. Everything printed also goes to
 * `<start.out>/transcript.txt`, with what the phone around the app did ([StartDevice]: toasts,
 * pickers, grants, the installer, alarms).
 * This is the host's part only (a user's taps, the device's network and system); the app runs as written.
 * Its name does not end in "Test", so the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [MainLooperToast::class])
class AppStart {
    @get:Rule val rule = createEmptyComposeRule()

    private val out = File(System.getProperty("start.out")?.takeIf { it.isNotBlank() } ?: "target/start")
    private val transcript = StringBuilder()

    private fun say(line: String) {
        println(line)
        transcript.append(line).append('\n')
    }

    private fun dump(title: String, host: AppHost) {
        say("== $title")
        host.texts().forEach { say("  $it") }
    }

    @Test
    fun start() {
        out.mkdirs()
        val host = AppHost(rule, asOnAPhone = true)
        lateinit var device: StartDevice
        host.launch { device = StartDevice(host, ::say) }
        host.onStep = { device.poll() }
        host.say = ::say
        try {
            host.settle()
            dump("screen after start", host)
            val steps = System.getProperty("start.steps")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }.orEmpty()
            steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                say("> $line")
                val word = line.substringBefore(' ')
                val rest = line.substringAfter(' ', "").trim()
                runCatching {
                    when (word) {
                        "tap" -> Regex("(.*) #(\\d+)").matchEntire(rest).let { n ->
                            if (n == null) host.tap(rest) else host.tap(n.groupValues[1], n.groupValues[2].toInt())
                        }
                        "tapat" -> rest.split(' ').map { it.toFloat() }.let { (x, y) -> host.tapAt(x, y) }
                        "type" -> host.splitFieldAndText(rest).let { (field, text) -> host.type(field, text) }
                        "enter" -> host.imeAction()
                        "code" -> host.splitFieldAndText(rest).let { (field, address) ->
                            host.type(field, StandIn.lastCode(address) ?: error("no mail to $address"))
                        }
                        "pick" -> device.picks = rest.split(' ').map { File(it).also { f -> check(f.isFile) { "no file $f" } } }
                        "swipe" -> host.swipe(rest)
                        "back" -> host.back()
                        "restart" -> host.restart()
                        "wait" -> host.idle(rest.toLong())
                        "shot" -> say("  saved ${host.shot(File(rest)).absolutePath}")
                        "dump" -> dump("screen", host)
                        else -> error("unknown step \"$word\" (tap, tapat, type, enter, code, pick, swipe, back, restart, wait, shot, dump)")
                    }
                    if (word !in setOf("wait", "shot", "dump", "pick")) host.settle()
                }.onFailure { e ->
                    say("  step failed: ${e.message?.lineSequence()?.firstOrNull()}")
                    if (System.getProperty("app.log") != null) e.printStackTrace(System.out)
                    generateSequence(e.cause) { it.cause }.forEach { say("    cause: ${it.message?.lineSequence()?.firstOrNull()}") }
                }
            }
            host.settle()
            dump("screen at the end", host)
            say("screenshot: ${host.shot(File(out, "screen.png")).absolutePath}")
        } finally {
            File(out, "transcript.txt").writeText(transcript.toString())
            device.close()
            host.close()
        }
    }
}
