package com.mz.game.testing

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * A compose rule whose effects run queued on the test (main) thread, as the app's Main dispatcher
 * runs them (so e.g. a Toast after a network call is made on the main thread). At the end the focus
 * is cleared (a field left focused keeps the next test's compose busy) and the queue is drained.
 */
class MainThreadComposeRule private constructor(
    private val dispatcher: TestDispatcher,
    private val rule: ComposeContentTestRule,
) : ComposeContentTestRule by rule {
    constructor() : this(StandardTestDispatcher())
    private constructor(dispatcher: TestDispatcher) : this(dispatcher, createComposeRule(dispatcher))

    private var focusManager: FocusManager? = null

    override fun setContent(composable: @Composable () -> Unit) = rule.setContent {
        focusManager = LocalFocusManager.current
        composable()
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
                }
            }
        }
    }
}
