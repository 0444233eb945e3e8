/*
 * Renders the composable route for whichever AppScreen value it is given, and wires each route's
 * navigation callbacks to the shared state holders passed in by the caller. Writing currentScreen
 * changes which branch the caller renders next. loggedInUser carries the signed-in user from
 * Splash, Login or Register into Home. Every callback is wrapped in remember, so the routes get
 * the same lambda instances across recompositions.
 */
package com.mz.game

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.remote.dto.AppStatus
import com.mz.game.data.repository.AuthRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.feature.home.HomeTabState

/** 与 [AppScreen] 分支一一对应的 Compose 内容（在 AnimatedContent 内调用） */
internal class AppScreenContent(
    private val userDao: UserDao,
    private val authRepository: AuthRepository,
    private val softwareEnabled: Boolean,
    private val versionMatched: Boolean,
    private val status: AppStatus?,
    private val softwareRepository: SoftwareRepository,
    private val homeTabState: HomeTabState,
    private val context: Context,
    private val statusLoaded: MutableState<Boolean>,
    private val loggedInUser: MutableState<UserEntity?>,
    private val currentScreen: MutableState<AppScreen>,
    private val homeAnnouncementDismissed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(animatedContent: AnimatedContentScope, targetState: AppScreen) {
        when (targetState) {
            // statusLoaded is read as its current value during composition, so a change to it
            // recomposes the splash route with the new flag; softwareEnabled and versionMatched
            // stay fixed for this instance.
            AppScreen.Splash -> SplashRoute(
                userDao = userDao,
                authRepository = authRepository,
                statusLoaded = statusLoaded.value,
                softwareEnabled = softwareEnabled,
                versionMatched = versionMatched,
                onNavigateToLogin = remember { { loggedInUser.value = null; currentScreen.value = AppScreen.Login } },
                onNavigateToHome = remember { { user: UserEntity -> loggedInUser.value = user; currentScreen.value = AppScreen.Home } },
            )
            // The Splash, Login and Register success paths all set loggedInUser before switching
            // currentScreen to Home, so Home reads the new user when it composes.
            AppScreen.Login -> LoginRoute(
                userDao = userDao,
                authRepository = authRepository,
                onNavigateToRegister = remember { { currentScreen.value = AppScreen.Register } },
                onNavigateToForgotPassword = remember { { currentScreen.value = AppScreen.ForgotPassword } },
                onLoginSuccess = remember { { user: UserEntity -> loggedInUser.value = user; currentScreen.value = AppScreen.Home } },
            )
            AppScreen.ForgotPassword -> ForgotPasswordRoute(
                authRepository = authRepository,
                onNavigateToLogin = remember { { currentScreen.value = AppScreen.Login } },
            )
            AppScreen.Register -> RegisterRoute(
                userDao = userDao,
                authRepository = authRepository,
                onNavigateToLogin = remember { { currentScreen.value = AppScreen.Login } },
                onRegisterSuccess = remember { { user: UserEntity -> loggedInUser.value = user; currentScreen.value = AppScreen.Home } },
            )
            AppScreen.Home -> {
                // The user may be null and is passed to HomeRoute as it is; this branch does not
                // redirect when no user is held.
                val user = loggedInUser.value
                // Replaces the held user without navigating, so Home keeps showing with the
                // updated entity.
                val onUserUpdated = remember { { updated: UserEntity -> loggedInUser.value = updated } }
                // Keyed on context so that a new context produces a new lambda and the toast uses
                // the current context.
                val onLoginError = remember(context) {
                    { msg: String? ->
                        loggedInUser.value = null
                        // Resetting the dismissed flag means the next visit to Home starts with
                        // the announcement not dismissed.
                        homeAnnouncementDismissed.value = false
                        currentScreen.value = AppScreen.Login
                        // A null message returns to login silently, with no toast.
                        if (msg != null) {
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                HomeRoute(
                    user = user,
                    userDao = userDao,
                    authRepository = authRepository,
                    status = status,
                    softwareRepository = softwareRepository,
                    homeTabState = homeTabState,
                    onUserUpdated = onUserUpdated,
                    onLoginError = onLoginError,
                    onLogout = remember {
                        {
                            // Performs the same state reset as onLoginError but shows no toast and
                            // makes no repository call here.
                            loggedInUser.value = null
                            homeAnnouncementDismissed.value = false
                            currentScreen.value = AppScreen.Login
                        }
                    },
                )
            }
        }
    }
}
