package com.mz.game.data.remote.dto

/** 发送邮箱验证码：请求体 */
data class SendCodeRequest(
    val email: String,
    val purpose: String? = null
)
