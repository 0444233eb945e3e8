/*
 * Requests a password-reset code for the trimmed email held in the form state, setting
 * isSendingCode while the suspend call runs and starting a 60-second countdown on success.
 */
package com.mz.game

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.data.repository.AuthRepository
import com.mz.game.feature.forgotpassword.ForgotPasswordUiState

/** 发送重置密码验证码 */
internal suspend fun sendResetCode(
    authRepository: AuthRepository,
    uiState: MutableState<ForgotPasswordUiState>,
    context: Context,
) {
    val email = uiState.value.email.trim()
    // Clears any earlier error before the request so a stale message does not stay on screen.
    uiState.value = uiState.value.copy(isSendingCode = true, errorMessage = null)
    val result = authRepository.sendVerificationCode(email, "reset_password")
    if (result.isSuccess) {
        // Shows the success payload as a toast, or empty text if the payload is null.
        Toast.makeText(context, result.getOrNull().orEmpty(), Toast.LENGTH_SHORT).show()
        uiState.value = uiState.value.copy(isSendingCode = false, countdownSeconds = 60)
    }
    // On failure the exception becomes display text through toAuthMessage, and the countdown is
    // left unchanged.
    result.exceptionOrNull()?.let { uiState.value = uiState.value.copy(isSendingCode = false, errorMessage = it.toAuthMessage()) }
}
