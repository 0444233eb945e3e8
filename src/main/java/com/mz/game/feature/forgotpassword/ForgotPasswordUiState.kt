package com.mz.game.feature.forgotpassword

/**
 * Defaults describe an empty form with no request running, no countdown and no error.
 */
data class ForgotPasswordUiState(
    val email: String = "",
    val verificationCode: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val isLoading: Boolean = false,
    val isSendingCode: Boolean = false,
    val countdownSeconds: Int = 0,
    val errorMessage: String? = null,
)
