/*
 * Requests a change-email verification code for the trimmed address and raises the sending flag
 * while the call runs. After a success it shows the returned text and starts a 60-second cooldown.
 * After a failure it passes the error to showError instead.
 */
package com.mz.game.feature.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mz.game.data.repository.AuthRepository

/**
 * 发送邮箱验证码并处理倒计时：
 * 仅在请求成功后启动 60 秒冷却。
 */
internal suspend fun sendEmailCode(
    authRepository: AuthRepository,
    sendingEmailCodeState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    newEmailState: MutableState<String>,
    context: Context,
    emailCountdownState: MutableIntState
) {
    sendingEmailCodeState.value = true
    errorMessageState.value = null
    authRepository.sendVerificationCode(newEmailState.value.trim(), "change_email")
        .onSuccess {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            // The counter is set only here, so a failed request never starts a cooldown and can be
            // retried at once.
            emailCountdownState.intValue = 60
        }
        .onFailure { throwable ->
            showError(errorMessageState, throwable)
        }
    sendingEmailCodeState.value = false
}
