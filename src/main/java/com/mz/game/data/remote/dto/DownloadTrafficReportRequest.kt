/*
 * Request body that reports a byte delta for a download session, identified by the session id and
 * token.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * completed and cancelled default to false, so a plain progress report sets neither.
 */
data class DownloadTrafficReportRequest(
    @SerializedName("sessionId") val sessionId: String,
    @SerializedName("sessionToken") val sessionToken: String,
    @SerializedName("bytesDelta") val bytesDelta: Long,
    val completed: Boolean = false,
    val cancelled: Boolean = false
)
