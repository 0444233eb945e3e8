/*
 * Requests an email verification code, tracking the request with isSendingCode; on success it
 * shows the server message and sets countdownSeconds to 60.
 */
package com.mz.game

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.mz.game.data.repository.AuthRepository
import com.mz.game.feature.register.RegisterUiState

suspend fun sendVerificationCodeAndNotify(
    authRepository: AuthRepository,
    uiState: MutableState<RegisterUiState>,
    context: Context
) {
    val email = uiState.value.email.trim()
    uiState.value = uiState.value.copy(isSendingCode = true, errorMessage = null)

    val result = authRepository.sendVerificationCode(email)
    result.onSuccess { message ->
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        // countdownSeconds is set only on success, so a failed request leaves it unchanged and
        // sets errorMessage instead.
        uiState.value = uiState.value.copy(
            isSendingCode = false,
            countdownSeconds = 60
        )
    }.onFailure { error ->
        uiState.value = uiState.value.copy(
            isSendingCode = false,
            errorMessage = error.toAuthMessage()
        )
    }
}
