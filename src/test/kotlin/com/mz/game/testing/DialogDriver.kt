package com.mz.game.testing

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Drives the newest dialog window while the test clock is held. Under Robolectric a dialog whose
 * content wraps a text field never lets the compose rule get idle (its measure/layout never
 * settles), so every node query of the rule would time out. This driver reads the dialog's
 * semantics tree directly and runs the same semantics actions a tap or typing would, drawing
 * frames by hand in between. Use it from the moment the dialog opens until it has closed.
 */
class DialogDriver private constructor(private val rule: ComposeContentTestRule) {
    /** Draws [frames] frames and runs the main thread's queue after each. */
    fun pump(frames: Int = 3) = repeat(frames) {
        rule.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The nodes of the newest dialog (none while no dialog is showing). */
    fun nodes(): List<SemanticsNode> =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { Windows.nodes(it.window!!.decorView) }.orEmpty()

    private fun SemanticsNode.texts() = Windows.texts(this)

    fun hasText(text: String, substring: Boolean = false) =
        nodes().any { n -> n.texts().any { if (substring) text in it else it == text } }

    /** Waits (drawing frames) until [condition] holds; background work such as requests runs meanwhile. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "dialog condition not met; texts: ${nodes().flatMap { it.texts() }}" }
            pump(1)
            Thread.sleep(20)
        }
    }

    /** Taps the element showing [text] (the nearest clickable node holding it). */
    fun click(text: String, substring: Boolean = false) {
        check(Windows.click(nodes().first { n -> n.texts().any { if (substring) text in it else it == text } }))
        pump()
    }

    /** Types [text] into the dialog's [index]-th text field. */
    fun type(text: String, index: Int = 0) {
        Windows.type(nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index], text) { pump() }
        pump()
    }

    companion object {
        /**
         * Holds the clock, runs [open] (the tap that opens the dialog) and [block] against the
         * dialog, then lets the clock run again. The dialog must be closed by the end of [block].
         */
        fun ComposeContentTestRule.inDialog(open: () -> Unit, block: DialogDriver.() -> Unit) {
            mainClock.autoAdvance = false
            try {
                val driver = DialogDriver(this)
                open()
                driver.pump()
                driver.block()
                driver.pump()
            } finally {
                mainClock.autoAdvance = true
            }
        }
    }
}
