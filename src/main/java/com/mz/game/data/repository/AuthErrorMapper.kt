/*
 * Turns failed authentication replies, from an AuthResponse or an ApiErrorResponse, into an
 * AuthException with display text. Both extensions feed one shared builder that checks for a ban
 * first, then falls back to error, message and a fixed default text, in that order.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.ApiErrorResponse
import com.mz.game.data.remote.dto.AuthResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun AuthResponse.toAuthException(): AuthException {
    return buildAuthException(
        errorText = error,
        messageText = message,
        reasonText = reason,
        unbanAt = unban_at
    )
}

fun ApiErrorResponse.toAuthException(fallbackMessage: String? = null): AuthException {
    // fallbackMessage is used only when message is null; a blank message skips it and ends at the
    // fixed text.
    return buildAuthException(
        errorText = error,
        messageText = message ?: fallbackMessage,
        reasonText = reason,
        unbanAt = unban_at
    )
}

private fun buildAuthException(
    errorText: String?,
    messageText: String?,
    reasonText: String?,
    unbanAt: String?
): AuthException {
    val banInfo = parseBanInfo(reasonText, unbanAt)
    if (banInfo != null) {
        return AuthException(formatBanMessage(banInfo), banInfo)
    }
    val text = errorText?.takeIf { it.isNotBlank() }
        ?: messageText?.takeIf { it.isNotBlank() }
        ?: "请求失败，请稍后重试。"
    return AuthException(text)
}

private fun parseBanInfo(reasonText: String?, unbanAt: String?): BanInfo? {
    // A ban is detected only by a non-blank reason; unbanAt alone never produces BanInfo.
    if (reasonText.isNullOrBlank()) return null
    return BanInfo(
        reason = reasonText.trim(),
        unbanAt = unbanAt?.trim()
    )
}

fun formatBanMessage(banInfo: BanInfo): String {
    // A null unbanAt is shown as the fixed permanent-ban text.
    val unbanText = banInfo.unbanAt?.let { formatUnbanAt(it) } ?: "永久封禁"
    return buildString {
        append("账号已被封禁，暂时无法进入系统。")
        append("\n")
        append("封禁原因：${banInfo.reason}")
        append("\n")
        append("解封时间：$unbanText")
    }
}

private fun formatUnbanAt(raw: String): String {
    val numeric = raw.toLongOrNull()
    return if (numeric != null) {
        // Small values are treated as seconds and converted to milliseconds
        val millis = if (numeric <= 1_000_000_000_000L) numeric * 1000 else numeric
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))
    } else {
        raw
    }
}
