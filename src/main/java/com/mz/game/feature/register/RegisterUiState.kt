/*
 * Immutable registration form state: field text, loading and code-sending flags, a countdown in
 * seconds, and an optional error message.
 */
package com.mz.game.feature.register

data class RegisterUiState(
    val email: String = "",
    val username: String = "",
    val password: String = "",
    val confirmPassword: String = "",
    val verificationCode: String = "",
    val isLoading: Boolean = false,
    val isSendingCode: Boolean = false,
    val countdownSeconds: Int = 0,
    val errorMessage: String? = null,
)
