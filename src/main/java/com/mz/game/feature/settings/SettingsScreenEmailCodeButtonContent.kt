/*
 * Chooses the email-code button's label from two states that the caller owns and updates, such as
 * sendEmailCode, so it changes whenever either state changes.
 */
package com.mz.game.feature.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * 发送验证码按钮内容：
 * - 发送中显示“发送中”
 * - 冷却中显示倒计时
 * - 空闲状态显示默认文案
 */
@Composable
internal fun EmailCodeButtonContent(
    sendingEmailCodeState: MutableState<Boolean>,
    emailCountdownState: MutableIntState
) {
    Text(
        when {
            // Sending is checked first, so a request in flight shows its label even while a
            // countdown such as 12 is still above zero.
            sendingEmailCodeState.value -> "发送中"
            emailCountdownState.intValue > 0 -> "${emailCountdownState.intValue}s"
            else -> "获取验证码"
        }
    )
}
