package com.mz.game.feature.main

import android.app.Application
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.entity.AppMetricsEntity
import com.mz.game.data.remote.dto.AppSponsorConfig
import com.mz.game.download.DownloadSponsorTracker
import com.mz.game.feature.home.SponsorDialog
import com.mz.game.testing.TestDevice
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sponsor prompt: every N-th recorded download opens the dialog, and only while sponsoring is on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SponsorPromptTest {
    @get:Rule
    val compose = createComposeRule()

    private fun recordDownload() = runBlocking { DownloadSponsorTracker.recordNewDownload(TestDevice.context) }

    private fun showPromptHost(config: AppSponsorConfig) {
        runBlocking { UserDatabase.getInstance(TestDevice.context).appMetricsDao().upsertMetrics(AppMetricsEntity(downloadCount = 0)) }
        val show = mutableStateOf(false)
        compose.setContent {
            // As the shell runs it: the prompt collects download counts for as long as the shell lives.
            LaunchedEffect(config) { MainShellDonationPrompt(config, show) }
            if (show.value) SponsorDialog(config) { show.value = false }
        }
        compose.waitForIdle()
    }

    @Test
    fun everyThirdDownloadOpensTheDialog() {
        showPromptHost(AppSponsorConfig(enabled = true, title = "支持我们", message = "谢谢", downloadInterval = 3))
        recordDownload()
        recordDownload()
        compose.waitForIdle()
        compose.onNodeWithText("支持我们").assertDoesNotExist()
        recordDownload()
        compose.waitForIdle()
        compose.onNodeWithText("谢谢").assertExists()
    }

    @Test
    fun disabledSponsoringNeverPrompts() {
        showPromptHost(AppSponsorConfig(enabled = false, title = "支持我们", downloadInterval = 1))
        recordDownload()
        compose.waitForIdle()
        compose.onNodeWithText("支持我们").assertDoesNotExist()
    }
}
