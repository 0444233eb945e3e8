package com.mz.game

/**
 * Top-level screens the app can navigate between.
 */
enum class AppScreen {
    Splash,
    Login,
    Register,
    ForgotPassword,
    Home
}
