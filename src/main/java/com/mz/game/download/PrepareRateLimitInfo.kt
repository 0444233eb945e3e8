package com.mz.game.download

/** 限流提示：重试等待秒数与提示信息 */
data class PrepareRateLimitInfo(
    val retryAfterSec: Int,
    val message: String?,
)
