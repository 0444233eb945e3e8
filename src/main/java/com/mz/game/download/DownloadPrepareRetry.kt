/*
 * Classifies download failures as rate limiting. parsePrepareRateLimitInfo reads retry data from
 * HTTP 429 or 503 responses and returns null for anything else. isDownloadRateLimitFailure decides
 * from the exception message text alone.
 */
package com.mz.game.download

import com.google.gson.Gson
import com.mz.game.data.remote.dto.ApiErrorResponse

import retrofit2.HttpException

fun parsePrepareRateLimitInfo(error: Throwable): PrepareRateLimitInfo? {
    if (error !is HttpException) return null
    if (error.code() != 429 && error.code() != 503) return null
    // Reading the error body consumes it, so it cannot be read again from this exception.
    val body = error.response()?.errorBody()?.string().orEmpty()
    if (body.isBlank()) return PrepareRateLimitInfo(retryAfterSec = 2, message = null)
    val parsed = runCatching { Gson().fromJson(body, ApiErrorResponse::class.java) }.getOrNull()
        ?: return PrepareRateLimitInfo(retryAfterSec = 2, message = null)
    // Example: retryAfterSec 5 gives 5. An absent or non-positive value with error text gives 1.
    // With neither, the default of 2 is used and no message is returned.
    val delay = parsed.retryAfterSec?.takeIf { it > 0 } ?: 0
    if (delay <= 0 && parsed.error.isNullOrBlank()) {
        return PrepareRateLimitInfo(retryAfterSec = 2, message = null)
    }
    return PrepareRateLimitInfo(
        retryAfterSec = delay.coerceAtLeast(1),
        message = parsed.error ?: parsed.message,
    )
}

fun isDownloadRateLimitFailure(error: Throwable?): Boolean {
    if (error == null) return false
    val msg = error.message.orEmpty()
    if (msg.contains("请求过于频繁，下载服务器已限流，请稍后重试")) return true
    // Plain substring matching: any message containing "429" or "503" anywhere counts as rate
    // limited.
    val lower = msg.lowercase()
    return lower.contains("429") || lower.contains("503") || lower.contains("繁忙") ||
        lower.contains("过于频繁")
}
