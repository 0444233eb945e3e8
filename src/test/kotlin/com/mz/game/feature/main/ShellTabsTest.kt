package com.mz.game.feature.main

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.Dispatchers
import com.mz.game.testing.AppHost
import com.mz.game.testing.MainLooperToast
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [MainLooperToast::class])
class ShellTabsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val host = AppHost(rule)

    @After fun tearDown() = host.close()

    @Test fun homeTab() {
        host.launchAndLogin()
        println("SCREEN: " + host.texts().joinToString(" | "))
    }
}
