package com.mz.game.testing

import android.os.Looper
import java.time.Duration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * A compose rule whose effects run queued on the test (main) thread, as the app's Main dispatcher
 * runs them (so e.g. a Toast after a network call is made on the main thread). At the end the focus
 * is cleared (a field left focused keeps the next test's compose busy) and the queues are drained.
 * Wait with [waitWhileDrawing]: timers and results of background work are taken up on frames.
 */
class MainThreadComposeRule private constructor(
    private val dispatcher: TestDispatcher,
    private val rule: ComposeContentTestRule,
) : ComposeContentTestRule by rule {
    constructor() : this(StandardTestDispatcher())
    private constructor(dispatcher: TestDispatcher) : this(dispatcher, createComposeRule(dispatcher))

    private var focusManager: FocusManager? = null

    /** While set, the display draws a frame every 16 ms, as a device does even when nothing animates. */
    private var drawing by mutableStateOf(false)

    override fun setContent(composable: @Composable () -> Unit) = rule.setContent {
        focusManager = LocalFocusManager.current
        // The test clock only moves (and queued work after a frame only resumes) while someone awaits a frame.
        if (drawing) LaunchedEffect(Unit) { while (true) withFrameNanos { } }
        composable()
    }

    /**
     * Waits (15 s at most) until [condition] holds, the display drawing frames meanwhile. The
     * condition must not query nodes (a query waits for an idle compose, which drawing never is).
     */
    fun waitWhileDrawing(condition: () -> Boolean) {
        drawing = true
        try {
            // The main thread also runs its own queue (e.g. work posted to Dispatchers.Main).
            rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
        } finally {
            drawing = false
        }
    }

    override fun apply(base: Statement, description: Description): Statement {
        val inner = rule.apply(object : Statement() {
            override fun evaluate() {
                try {
                    base.evaluate()
                } finally {
                    focusManager?.let { fm -> rule.runOnIdle { fm.clearFocus(force = true) } }
                }
            }
        }, description)
        return object : Statement() {
            override fun evaluate() {
                try {
                    inner.evaluate()
                } finally {
                    dispatcher.scheduler.advanceUntilIdle()
                    // State written last is applied now: work the main thread has queued for it would
                    // otherwise be dropped with the queue and leave the next test's compose never idle.
                    Snapshot.sendApplyNotifications()
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                }
            }
        }
    }
}
