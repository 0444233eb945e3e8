package com.mz.game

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
import com.mz.game.data.auth.SessionManager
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
    var screen by remember { mutableStateOf(AppScreen.Splash) }
    val loggedInUser = remember { mutableStateOf<UserEntity?>(null) }
    var currentUser by loggedInUser
    var appStatus by remember { mutableStateOf<AppStatus?>(null) }
    var emergencyOffer by remember { mutableStateOf<EmergencyDomainOffer?>(null) }
    var emergencySwitching by remember { mutableStateOf(false) }
    var statusLoaded by remember { mutableStateOf(false) }
    var lastConfigVersion by remember { mutableStateOf(0L) }
    var announcementDismissed by remember { mutableStateOf(false) }
    var homeAnnouncementDismissed by remember { mutableStateOf(false) }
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
            loadHomeData(status, homeTabState, softwareRepository, context, carouselRepository)
        }
    }

    LaunchedEffect(Unit) {
        SessionManager.sessionExpired.collect {
            if (currentUser != null) {
                currentUser = null
                screen = AppScreen.Login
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
            when (targetScreen) {
                AppScreen.Splash -> SplashRoute(
                    dao = userDao,
                    repository = authRepository,
                    statusLoaded = statusLoaded,
                    softwareEnabled = softwareEnabled,
                    versionMatched = canAutoLogin,
                    onNavigateToLogin = { screen = AppScreen.Login },
                    onNavigateToHome = { user ->
                        currentUser = user
                        screen = AppScreen.Home
                    },
                )

                AppScreen.Login -> LoginRoute(
                    dao = userDao,
                    repository = authRepository,
                    onRegister = { screen = AppScreen.Register },
                    onForgotPassword = { screen = AppScreen.ForgotPassword },
                    onNavigateToHome = { user ->
                        currentUser = user
                        screen = AppScreen.Home
                    },
                )

                AppScreen.ForgotPassword -> ForgotPasswordRoute(
                    repository = authRepository,
                    onBack = { screen = AppScreen.Login },
                )

                AppScreen.Register -> RegisterRoute(
                    dao = userDao,
                    repository = authRepository,
                    onBack = { screen = AppScreen.Login },
                    onNavigateToHome = { user ->
                        currentUser = user
                        screen = AppScreen.Home
                    },
                )

                AppScreen.Home -> HomeRoute(
                    user = currentUser,
                    dao = userDao,
                    authRepository = authRepository,
                    appStatus = appStatus,
                    softwareRepository = softwareRepository,
                    homeState = homeTabState,
                    onUserUpdated = { user -> currentUser = user },
                    onShowMessage = { message ->
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                    },
                    onLogout = {
                        currentUser = null
                        homeAnnouncementDismissed = false
                        screen = AppScreen.Login
                    },
                )
            }
        }

        AppStatusOverlay(
            status = appStatus,
            statusLoaded = statusLoaded,
            currentVersion = currentVersion,
            inShell = screen == AppScreen.Home && currentUser != null,
            announcementDismissed = announcementDismissed,
            homeAnnouncementDismissed = homeAnnouncementDismissed,
            updateSkipped = updateSkipped,
            onDismissAnnouncement = { announcementDismissed = true },
            onDismissHomeAnnouncement = { homeAnnouncementDismissed = true },
            onSkipUpdate = { updateSkipped = true },
            onRetry = {
                scope.launch {
                    dismissAndRetry(authRepository, context, loggedInUser)
                }
            },
        )

        emergencyOffer?.let { offer ->
            EmergencyDomainDialog(
                mode = offer.mode,
                reasonLabel = offer.reasonLabel,
                switching = emergencySwitching,
                onSwitch = { offer.result.complete(true) },
                onCancel = { offer.result.complete(false) },
            )
        }
        UninstallOriginalPackageGate(modifier = Modifier.fillMaxSize())
    }
}

@Composable
private fun SplashRoute(
    dao: UserDao,
    repository: AuthRepository,
    statusLoaded: Boolean,
    softwareEnabled: Boolean,
    versionMatched: Boolean,
    onNavigateToLogin: () -> Unit,
    onNavigateToHome: (UserEntity) -> Unit,
) {
    var splashDone by remember { mutableStateOf(false) }

    SplashScreen(
        modifier = Modifier.fillMaxSize(),
        onTimeout = { splashDone = true },
    )

    LaunchedEffect(splashDone, statusLoaded, softwareEnabled, versionMatched) {
        if (!splashDone || !statusLoaded || !softwareEnabled) return@LaunchedEffect
        android.util.Log.i("MzSplash", "splash done statusLoaded=$statusLoaded versionMatched=$versionMatched canAutoLogin=$versionMatched")
        SessionManager.loadTokenFromStorage()
        SessionManager.revokeSession()
        val user = withContext(Dispatchers.IO) { dao.getLastUser() }
        val account = user?.loginAccount().orEmpty()
        val password = user?.password.orEmpty()
        if (account.isBlank() || password.isBlank() || !versionMatched) {
            onNavigateToLogin()
            return@LaunchedEffect
        }
        android.util.Log.i("MzSplash", "auto login start account=$account")
        repository.login(account, password)
            .onSuccess { loggedIn ->
                withContext(Dispatchers.IO) {
                    dao.insertUser(loggedIn.copy(isLoggedIn = true))
                }
                onNavigateToHome(loggedIn)
            }
            .onFailure {
                SessionManager.revokeSession()
                onNavigateToLogin()
            }
    }
}

@Composable
private fun LoginRoute(
    dao: UserDao,
    repository: AuthRepository,
    onRegister: () -> Unit,
    onForgotPassword: () -> Unit,
    onNavigateToHome: (UserEntity) -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    val loginUiState = remember { mutableStateOf(LoginUiState()) }
    var uiState by loginUiState

    LaunchedEffect(Unit) {
        val cached = withContext(Dispatchers.IO) { dao.getLastUser() }
        if (cached != null) {
            uiState = uiState.copy(account = cached.loginAccount())
        }
    }

    LoginScreen(
        modifier = Modifier.fillMaxSize(),
        uiState = uiState,
        onAccountChange = { uiState = uiState.copy(account = it, errorMessage = null, isBanned = false) },
        onPasswordChange = { uiState = uiState.copy(password = it, errorMessage = null, isBanned = false) },
        onLoginClick = {
            if (uiState.isBanned) return@LoginScreen
            if (uiState.account.isBlank() || uiState.password.isBlank()) {
                uiState = uiState.copy(errorMessage = "请填写用户名/邮箱和密码。")
                return@LoginScreen
            }
            if (uiState.password.length < 6) {
                uiState = uiState.copy(errorMessage = "密码至少需要 6 位。")
                return@LoginScreen
            }
            scope.launch {
                performLogin(repository, loginUiState, context, onNavigateToHome, dao)
            }
        },
        onRegisterClick = onRegister,
        onForgotPasswordClick = onForgotPassword,
    )
}

@Composable
private fun ForgotPasswordRoute(
    repository: AuthRepository,
    onBack: () -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    val forgotUiState = remember { mutableStateOf(ForgotPasswordUiState()) }
    var uiState by forgotUiState

    LaunchedEffect(uiState.countdownSeconds) {
        if (uiState.countdownSeconds > 0) {
            kotlinx.coroutines.delay(1000)
            uiState = uiState.copy(countdownSeconds = uiState.countdownSeconds - 1)
        }
    }

    ForgotPasswordScreen(
        modifier = Modifier.fillMaxSize(),
        uiState = uiState,
        onEmailChange = { uiState = uiState.copy(email = it, errorMessage = null) },
        onCodeChange = { uiState = uiState.copy(verificationCode = it, errorMessage = null) },
        onPasswordChange = { uiState = uiState.copy(password = it, errorMessage = null) },
        onConfirmPasswordChange = { uiState = uiState.copy(confirmPassword = it, errorMessage = null) },
        onSendCode = {
            if (uiState.email.isBlank()) {
                uiState = uiState.copy(errorMessage = "请先填写邮箱。")
                return@ForgotPasswordScreen
            }
            if (!uiState.email.contains("@")) {
                uiState = uiState.copy(errorMessage = "请输入有效的邮箱地址。")
                return@ForgotPasswordScreen
            }
            if (uiState.countdownSeconds <= 0 && !uiState.isSendingCode) {
                scope.launch { sendResetCode(repository, forgotUiState, context) }
            }
        },
        onResetClick = {
            if (uiState.email.isBlank() || uiState.verificationCode.isBlank() || uiState.password.isBlank() || uiState.confirmPassword.isBlank()) {
                uiState = uiState.copy(errorMessage = "请填写所有必填项。")
                return@ForgotPasswordScreen
            }
            if (!uiState.email.contains("@")) {
                uiState = uiState.copy(errorMessage = "请输入有效的邮箱地址。")
                return@ForgotPasswordScreen
            }
            if (uiState.password.length < 6) {
                uiState = uiState.copy(errorMessage = "密码至少需要 6 位。")
                return@ForgotPasswordScreen
            }
            if (uiState.password != uiState.confirmPassword) {
                uiState = uiState.copy(errorMessage = "两次输入的密码不一致。")
                return@ForgotPasswordScreen
            }
            if (uiState.verificationCode.length != 6) {
                uiState = uiState.copy(errorMessage = "请输入 6 位验证码。")
                return@ForgotPasswordScreen
            }
            scope.launch { resetPassword(repository, forgotUiState, context, onBack) }
        },
        onBackToLogin = onBack,
    )
}

@Composable
private fun RegisterRoute(
    dao: UserDao,
    repository: AuthRepository,
    onBack: () -> Unit,
    onNavigateToHome: (UserEntity) -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    val registerUiState = remember { mutableStateOf(RegisterUiState()) }
    var uiState by registerUiState

    LaunchedEffect(uiState.countdownSeconds) {
        if (uiState.countdownSeconds > 0) {
            kotlinx.coroutines.delay(1000)
            uiState = uiState.copy(countdownSeconds = uiState.countdownSeconds - 1)
        }
    }

    RegisterScreen(
        modifier = Modifier.fillMaxSize(),
        uiState = uiState,
        onEmailChange = { uiState = uiState.copy(email = it, errorMessage = null) },
        onUsernameChange = { uiState = uiState.copy(username = it, errorMessage = null) },
        onPasswordChange = { uiState = uiState.copy(password = it, errorMessage = null) },
        onConfirmPasswordChange = { uiState = uiState.copy(confirmPassword = it, errorMessage = null) },
        onCodeChange = { uiState = uiState.copy(verificationCode = it, errorMessage = null) },
        onSendCode = {
            if (uiState.email.isBlank()) {
                uiState = uiState.copy(errorMessage = "请先填写邮箱。")
                return@RegisterScreen
            }
            if (!uiState.email.contains("@")) {
                uiState = uiState.copy(errorMessage = "请输入有效的邮箱地址。")
                return@RegisterScreen
            }
            if (uiState.countdownSeconds <= 0 && !uiState.isSendingCode) {
                scope.launch { sendRegisterCode(repository, registerUiState, context) }
            }
        },
        onRegisterClick = {
            if (uiState.email.isBlank() || uiState.username.isBlank() || uiState.password.isBlank() || uiState.confirmPassword.isBlank() || uiState.verificationCode.isBlank()) {
                uiState = uiState.copy(errorMessage = "请填写所有必填项。")
                return@RegisterScreen
            }
            if (!uiState.email.contains("@")) {
                uiState = uiState.copy(errorMessage = "请输入有效的邮箱地址。")
                return@RegisterScreen
            }
            if (!Regex("^[a-zA-Z0-9]+$").matches(uiState.username)) {
                uiState = uiState.copy(errorMessage = "用户账号仅支持英文字母与数字。")
                return@RegisterScreen
            }
            if (uiState.username.length < 3) {
                uiState = uiState.copy(errorMessage = "用户账号至少需要 3 位。")
                return@RegisterScreen
            }
            if (uiState.password.length < 6) {
                uiState = uiState.copy(errorMessage = "密码至少需要 6 位。")
                return@RegisterScreen
            }
            if (uiState.password != uiState.confirmPassword) {
                uiState = uiState.copy(errorMessage = "两次输入的密码不一致。")
                return@RegisterScreen
            }
            if (uiState.verificationCode.length != 6) {
                uiState = uiState.copy(errorMessage = "请输入 6 位验证码。")
                return@RegisterScreen
            }
            scope.launch { registerAccount(repository, registerUiState, context, onNavigateToHome, dao) }
        },
        onBackToLogin = onBack,
    )
}

@Composable
private fun HomeRoute(
    user: UserEntity?,
    dao: UserDao,
    authRepository: AuthRepository,
    appStatus: AppStatus?,
    softwareRepository: SoftwareRepository,
    homeState: HomeTabState,
    onUserUpdated: (UserEntity) -> Unit,
    onShowMessage: (String) -> Unit,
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
        dao,
        appStatus,
        softwareRepository,
        homeState,
        onUserUpdated,
        onShowMessage,
        {
            scope.launch {
                authRepository.logout()
                onLogout()
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

internal fun Throwable.toAuthMessage(): String {
    return if (this is AuthException) message ?: "请求失败，请稍后重试。" else message ?: "请求失败，请稍后重试。"
}
