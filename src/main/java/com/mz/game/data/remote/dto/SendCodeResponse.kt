package com.mz.game.data.remote.dto

/** 发送验证码：返回 */
data class SendCodeResponse(
    val success: Boolean,
    val error: String? = null,
    val message: String? = null
)
