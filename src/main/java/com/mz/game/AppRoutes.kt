package com.mz.game

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.local.loginAccount
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthException
import com.mz.game.data.repository.AuthRepository
import com.mz.game.feature.forgotpassword.ForgotPasswordScreen
import com.mz.game.feature.forgotpassword.ForgotPasswordUiState
import com.mz.game.feature.login.LoginScreen
import com.mz.game.feature.login.LoginUiState
import com.mz.game.feature.register.RegisterScreen
import com.mz.game.feature.register.RegisterUiState
import com.mz.game.feature.splash.SplashScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The account routes of App() (MainActivity.kt), moved here so they build before the shell does.
@Composable
internal fun SplashRoute(
    userDao: UserDao,
    authRepository: AuthRepository,
    statusLoaded: Boolean,
    softwareEnabled: Boolean,
    versionMatched: Boolean,
    onNavigateToLogin: () -> Unit,
    onNavigateToHome: (UserEntity) -> Unit,
) {
    var splashDone by remember { mutableStateOf(false) }

    SplashScreen(
        modifier = Modifier.fillMaxSize(),
        onSplashFinished = { splashDone = true },
    )

    LaunchedEffect(splashDone, statusLoaded, softwareEnabled, versionMatched) {
        if (!splashDone || !statusLoaded || !softwareEnabled) return@LaunchedEffect
        android.util.Log.i("MzSplash", "splash done statusLoaded=$statusLoaded versionMatched=$versionMatched canAutoLogin=$versionMatched")
        SessionManager.loadTokenFromStorage()
        SessionManager.revokeSession()
        val user = withContext(Dispatchers.IO) { splashCachedUser(userDao) }
        val account = user?.loginAccount().orEmpty()
        val password = user?.password.orEmpty()
        if (account.isBlank() || password.isBlank() || !versionMatched) {
            onNavigateToLogin()
            return@LaunchedEffect
        }
        android.util.Log.i("MzSplash", "auto login start account=$account")
        authRepository.login(account, password)
            .onSuccess { loggedIn ->
                withContext(Dispatchers.IO) {
                    splashPersistUser(userDao, loggedIn.copy(isLoggedIn = true))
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
internal fun LoginRoute(
    userDao: UserDao,
    authRepository: AuthRepository,
    onNavigateToRegister: () -> Unit,
    onNavigateToForgotPassword: () -> Unit,
    onLoginSuccess: (UserEntity) -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    val loginUiState = remember { mutableStateOf(LoginUiState()) }
    var uiState by loginUiState

    LaunchedEffect(Unit) {
        val cached = withContext(Dispatchers.IO) { loadLastUser(userDao) }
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
                loginAndNavigate(authRepository, loginUiState, context, onLoginSuccess, userDao)
            }
        },
        onRegisterClick = onNavigateToRegister,
        onForgotPasswordClick = onNavigateToForgotPassword,
    )
}

@Composable
internal fun ForgotPasswordRoute(
    authRepository: AuthRepository,
    onNavigateToLogin: () -> Unit,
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
        onVerificationCodeChange = { uiState = uiState.copy(verificationCode = it, errorMessage = null) },
        onPasswordChange = { uiState = uiState.copy(password = it, errorMessage = null) },
        onConfirmPasswordChange = { uiState = uiState.copy(confirmPassword = it, errorMessage = null) },
        onSendVerificationCodeClick = {
            if (uiState.email.isBlank()) {
                uiState = uiState.copy(errorMessage = "请先填写邮箱。")
                return@ForgotPasswordScreen
            }
            if (!uiState.email.contains("@")) {
                uiState = uiState.copy(errorMessage = "请输入有效的邮箱地址。")
                return@ForgotPasswordScreen
            }
            if (uiState.countdownSeconds <= 0 && !uiState.isSendingCode) {
                scope.launch { sendResetCode(authRepository, forgotUiState, context) }
            }
        },
        onResetPasswordClick = {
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
            scope.launch { resetPasswordAndNavigate(authRepository, forgotUiState, context, onNavigateToLogin) }
        },
        onNavigateToLogin = onNavigateToLogin,
    )
}

@Composable
internal fun RegisterRoute(
    userDao: UserDao,
    authRepository: AuthRepository,
    onNavigateToLogin: () -> Unit,
    onRegisterSuccess: (UserEntity) -> Unit,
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
        registerUiState = uiState,
        onEmailChange = { uiState = uiState.copy(email = it, errorMessage = null) },
        onUsernameChange = { uiState = uiState.copy(username = it, errorMessage = null) },
        onPasswordChange = { uiState = uiState.copy(password = it, errorMessage = null) },
        onConfirmPasswordChange = { uiState = uiState.copy(confirmPassword = it, errorMessage = null) },
        onVerificationCodeChange = { uiState = uiState.copy(verificationCode = it, errorMessage = null) },
        onSendVerificationCodeClick = {
            if (uiState.email.isBlank()) {
                uiState = uiState.copy(errorMessage = "请先填写邮箱。")
                return@RegisterScreen
            }
            if (!uiState.email.contains("@")) {
                uiState = uiState.copy(errorMessage = "请输入有效的邮箱地址。")
                return@RegisterScreen
            }
            if (uiState.countdownSeconds <= 0 && !uiState.isSendingCode) {
                scope.launch { sendVerificationCodeAndNotify(authRepository, registerUiState, context) }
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
            scope.launch { submitRegister(authRepository, registerUiState, context, onRegisterSuccess, userDao) }
        },
        onNavigateToLogin = onNavigateToLogin,
    )
}

internal fun Throwable.toAuthMessage(): String {
    return if (this is AuthException) message ?: "请求失败，请稍后重试。" else message ?: "请求失败，请稍后重试。"
}
