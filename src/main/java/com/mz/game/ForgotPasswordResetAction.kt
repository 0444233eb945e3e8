/*
 * Resets a password using the email, code and new password held in the forgot-password UI state.
 * On success it shows the server's message and goes to login; on failure it stores an error
 * message. Loading is cleared on both paths.
 */
package com.mz.game

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.data.repository.AuthRepository
import com.mz.game.feature.forgotpassword.ForgotPasswordUiState

suspend fun resetPasswordAndNavigate(
    authRepository: AuthRepository,
    uiState: MutableState<ForgotPasswordUiState>,
    context: Context,
    onNavigateToLogin: () -> Unit
) {
    uiState.value = uiState.value.copy(
        isLoading = true,
        errorMessage = null
    )

    // Email and code are trimmed, but the password is sent exactly as typed.
    val result = authRepository.resetPassword(
        email = uiState.value.email.trim(),
        code = uiState.value.verificationCode.trim(),
        newPassword = uiState.value.password
    )

    result.onSuccess { message ->
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        uiState.value = uiState.value.copy(isLoading = false)
        onNavigateToLogin()
    }.onFailure { error ->
        uiState.value = uiState.value.copy(
            isLoading = false,
            errorMessage = error.toAuthMessage()
        )
    }
}
