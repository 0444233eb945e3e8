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
import android.app.Activity
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.loginAccount
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.remote.ApiEmergencyBootstrap
import com.mz.game.data.remote.dto.AppStatus
import com.mz.game.data.remote.dto.needsForcedVersionUpdate
import com.mz.game.data.repository.AppConfigRepository
import com.mz.game.data.repository.AuthException
import com.mz.game.data.repository.AuthRepository
import com.mz.game.data.repository.CarouselRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.feature.forgotpassword.ForgotPasswordScreen
import com.mz.game.feature.forgotpassword.ForgotPasswordUiState
import com.mz.game.feature.home.HomeTabState
import com.mz.game.feature.home.UninstallOriginalPackageGate
import com.mz.game.feature.login.LoginScreen
import com.mz.game.feature.login.LoginUiState
import com.mz.game.feature.main.MainShellScreen
import com.mz.game.feature.register.RegisterScreen
import com.mz.game.feature.register.RegisterUiState
import com.mz.game.feature.splash.SplashScreen
import com.mz.game.ui.component.AppStatusOverlay
import com.mz.game.ui.component.EmergencyDomainDialog
import com.mz.game.ui.component.EmergencyDomainDialogMode
import com.mz.game.utils.AppVersionResolver
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

@Composable
fun App() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val database = remember { UserDatabase.getInstance(context) }
    val userDao = remember { database.userDao() }
    val authRepository = remember { AuthRepository() }
    val configRepository = remember { AppConfigRepository() }
    val softwareRepository = remember { SoftwareRepository() }
    val homeTabState = remember { HomeTabState() }
    val currentScreen = remember { mutableStateOf(AppScreen.Splash) }
    var screen by currentScreen
    val loggedInUser = remember { mutableStateOf<UserEntity?>(null) }
    var currentUser by loggedInUser
    var appStatus by remember { mutableStateOf<AppStatus?>(null) }
    var emergencyOffer by remember { mutableStateOf<EmergencyDomainOffer?>(null) }
    var emergencySwitching by remember { mutableStateOf(false) }
    val statusLoadedState = remember { mutableStateOf(false) }
    var statusLoaded by statusLoadedState
    var lastConfigVersion by remember { mutableStateOf(0L) }
    var announcementDismissed by remember { mutableStateOf(false) }
    val homeAnnouncementDismissedState = remember { mutableStateOf(false) }
    var homeAnnouncementDismissed by homeAnnouncementDismissedState
    var updateSkipped by remember { mutableStateOf(false) }
    var lastBackAt by remember { mutableStateOf(0L) }
    val currentVersion = remember(context) { AppVersionResolver.currentVersion(context) }

    LaunchedEffect(Unit) {
        homeTabState.hydrateFromDisk()
        withContext(Dispatchers.IO) { ApiEmergencyBootstrap.emergencyPrecheck() }
        when (val decision = withContext(Dispatchers.IO) { ApiEmergencyBootstrap.emergencyDecision(currentVersion) }) {
            ApiEmergencyBootstrap.Decision.Ready -> Unit
            is ApiEmergencyBootstrap.Decision.OfferSwitch -> {
                val result = CompletableDeferred<Boolean>()
                emergencyOffer = EmergencyDomainOffer(EmergencyDomainDialogMode.Initial, decision.reason.userLabel(), result)
                val accept = result.await()
                if (!accept) {
                    emergencyOffer = null
                    withContext(Dispatchers.IO) { dismissEmergencyOffer() }
                } else {
                    var seed = decision.seedIndex
                    emergencySwitching = true
                    var outcome = withContext(Dispatchers.IO) { probeSeedOutcome(seed) }
                    emergencySwitching = false
                    while (outcome is ApiEmergencyBootstrap.SeedProbeOutcome.Failed) {
                        val retryResult = CompletableDeferred<Boolean>()
                        emergencyOffer = EmergencyDomainOffer(
                            EmergencyDomainDialogMode.RetryNext,
                            outcome.reason.userLabel(),
                            retryResult,
                        )
                        val shouldRetry = retryResult.await()
                        if (!shouldRetry) {
                            emergencyOffer = null
                            withContext(Dispatchers.IO) { fallbackAndDismissOffer() }
                            android.widget.Toast.makeText(context, "已返回原连接", android.widget.Toast.LENGTH_SHORT).show()
                            break
                        }
                        seed += 1
                        emergencySwitching = true
                        outcome = withContext(Dispatchers.IO) { probeSeedOutcome(seed) }
                        emergencySwitching = false
                    }
                    if (outcome is ApiEmergencyBootstrap.SeedProbeOutcome.Success) {
                        emergencyOffer = null
                        android.widget.Toast.makeText(context, "已切换路线", android.widget.Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        appStatus = configRepository.fetchAppStatus(currentVersion)
            .getOrElse { AppStatus.defaultEnabled() }
        statusLoaded = true
    }

    LaunchedEffect(appStatus?.configUpdatedAt) {
        val v = appStatus?.configUpdatedAt ?: return@LaunchedEffect
        if (v <= 0L) return@LaunchedEffect
        if (lastConfigVersion == 0L) {
            lastConfigVersion = v
            return@LaunchedEffect
        }
        if (v != lastConfigVersion) {
            lastConfigVersion = v
            announcementDismissed = false
            homeAnnouncementDismissed = false
            updateSkipped = false
            homeTabState.resetBrowseGate()
        }
    }

    LaunchedEffect(statusLoaded, appStatus?.isBrowseAllowed, appStatus?.softwareEnabled) {
        if (!statusLoaded) return@LaunchedEffect
        val status = appStatus ?: return@LaunchedEffect
        val carouselRepository = CarouselRepository(UserDatabase.getInstance(context).carouselDao())
        coroutineScope {
            loadHomeTab(status, homeTabState, softwareRepository, context, carouselRepository)
        }
    }

    LaunchedEffect(Unit) {
        SessionManager.sessionExpired.collect {
            if (currentUser != null) {
                SessionExpiredCollector(context, loggedInUser, currentScreen).emit(it)
            }
        }
    }

    val softwareEnabled = appStatus?.softwareEnabled ?: true
    val versionOk = !(appStatus?.needsForcedVersionUpdate(currentVersion) ?: false)
    val canAutoLogin = versionOk

    BackHandler(enabled = screen == AppScreen.Splash) { }
    BackHandler(enabled = screen == AppScreen.Register) { screen = AppScreen.Login }
    BackHandler(enabled = screen == AppScreen.ForgotPassword) { screen = AppScreen.Login }
    BackHandler(enabled = screen == AppScreen.Login) {
        val now = System.currentTimeMillis()
        if (now - lastBackAt < 2000) {
            (context as? Activity)?.finish()
        } else {
            lastBackAt = now
            android.widget.Toast.makeText(context, "再按一次退出应用", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AnimatedContent(
            targetState = screen,
            modifier = Modifier.fillMaxSize(),
            transitionSpec = {
                fadeIn(tween(400)) togetherWith fadeOut(tween(400))
            },
            label = "appScreenTransition",
        ) { targetScreen ->
            AppScreenContent(
                userDao = userDao,
                authRepository = authRepository,
                softwareEnabled = softwareEnabled,
                versionMatched = canAutoLogin,
                status = appStatus,
                softwareRepository = softwareRepository,
                homeTabState = homeTabState,
                context = context,
                statusLoaded = statusLoadedState,
                loggedInUser = loggedInUser,
                currentScreen = currentScreen,
                homeAnnouncementDismissed = homeAnnouncementDismissedState,
            )(this, targetScreen)
        }

        AppStatusOverlay(
            status = appStatus,
            visible = statusLoaded,
            currentVersion = currentVersion,
            isLoggedIn = screen == AppScreen.Home && currentUser != null,
            forceDismissed = announcementDismissed,
            homeDismissed = homeAnnouncementDismissed,
            optionalDismissed = updateSkipped,
            onForceAnnouncementDismiss = { announcementDismissed = true },
            onHomeAnnouncementDismiss = { homeAnnouncementDismissed = true },
            onOptionalUpdateDismiss = { updateSkipped = true },
            onSoftwareDisabledExit = {
                scope.launch {
                    logoutAndFinish(authRepository, context, loggedInUser)
                }
            },
        )

        emergencyOffer?.let { offer ->
            EmergencyDomainDialog(
                mode = offer.mode,
                reasonLabel = offer.reasonLabel,
                switching = emergencySwitching,
                onPrimaryAction = { offer.result.complete(true) },
                onSecondaryAction = { offer.result.complete(false) },
            )
        }
        UninstallOriginalPackageGate(modifier = Modifier.fillMaxSize())
    }
}

@Composable
internal fun HomeRoute(
    user: UserEntity?,
    userDao: UserDao,
    authRepository: AuthRepository,
    status: AppStatus?,
    softwareRepository: SoftwareRepository,
    homeTabState: HomeTabState,
    onUserUpdated: (UserEntity) -> Unit,
    onLoginError: (String?) -> Unit,
    onLogout: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    val shellUser = user
    if (shellUser == null) {
        LaunchedEffect(Unit) { onLogout() }
        return
    }

    MainShellScreen(
        shellUser,
        authRepository,
        userDao,
        status,
        softwareRepository,
        homeTabState,
        onUserUpdated,
        onLoginError,
        {
            scope.launch { logoutAndNavigate(authRepository, onLogout) }
        },
        modifier = Modifier.fillMaxSize(),
    )
}
