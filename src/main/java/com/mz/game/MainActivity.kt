package com.mz.game

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.mz.game.data.attestation.AppAttestationHolder
import com.mz.game.data.auth.SessionManager
import com.mz.game.download.AppDownloadManager
import com.mz.game.feature.assistant.floating.AssistantLaunchBus
import com.mz.game.feature.assistant.floating.AssistantRuntimeService
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.ui.theme.CommunityTheme

class MainActivity : ComponentActivity() {

    /**
     * Set once resuming starts, so repeated onStart calls don't resume downloads again; it is
     * cleared if resumeAll fails.
     */
    private var downloadsResumeRequested = false

    /**
     * Registered as a property because launchers must exist before the activity starts. The
     * callback runs on grant or denial, so downloads resume either way.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            resumeDownloadsOnce()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SessionManager.init(applicationContext)
        AppAttestationHolder.init(applicationContext)
        enableEdgeToEdge()
        handleAssistantIntent(intent)
        setContent {
            CommunityTheme { App() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent returning the newest intent instead of the launching one.
        setIntent(intent)
        handleAssistantIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        if (AiOnboardingStore(this).wakeEnabled()) {
            AssistantRuntimeService.start(this)
        }
        if (downloadsResumeRequested) return

        // The notification permission is only requested at runtime on API 33 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            // Resuming continues from the permission callback.
            return
        }

        resumeDownloadsOnce()
    }

    private fun handleAssistantIntent(intent: Intent?) {
        if (intent?.action == "com.mz.game.action.OPEN_ASSISTANT") {
            AssistantLaunchBus.requestAssistant()
        }
    }

    private fun resumeDownloadsOnce() {
        if (downloadsResumeRequested) return
        downloadsResumeRequested = true
        // Allow a later retry if resuming failed
        AppDownloadManager.resumeAll().onFailure {
            downloadsResumeRequested = false
        }
    }

    companion object {
        val APP_VERSION: String
            get() = "4.00"
    }
}
