/*
 * Holds the server's reply to a download-prepare request as a Gson-mapped data class with no
 * behavior of its own. Besides the success and ready flags, it carries alternative URLs and a
 * mirror list, session values with expiry times, file size, hash and range support, traffic quota
 * figures, throttling limits and error fields. Every field except success and ready is nullable,
 * so callers must check each one before use.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Because success has no default, there is no no-arg constructor, so Gson skips the Kotlin
 * defaults and absent keys come back as null or false.
 */
data class SoftwareDownloadPrepareResponse(
    val success: Boolean,
    val ready: Boolean = false,
    val message: String? = null,
    @SerializedName("pathType")
    val pathType: String? = null,
    @SerializedName("downloadUrl")
    val downloadUrl: String? = null,
    @SerializedName("proxyUrl")
    val proxyUrl: String? = null,
    @SerializedName("directUrl")
    val directUrl: String? = null,
    val mirrors: List<DownloadMirrorDto>? = null,
    @SerializedName("sessionId")
    val sessionId: String? = null,
    @SerializedName("sessionToken")
    val sessionToken: String? = null,
    @SerializedName("sessionExpiresAt")
    val sessionExpiresAt: Long? = null,
    val token: String? = null,
    @SerializedName("fileName")
    val fileName: String? = null,
    @SerializedName("fileSize")
    val fileSize: Long? = null,
    @SerializedName("fileHash")
    val fileHash: String? = null,
    @SerializedName("threadCount")
    val threadCount: Int? = null,
    @SerializedName("acceptRanges")
    val acceptRanges: Boolean? = null,
    @SerializedName("expiresAt")
    val expiresAt: Long? = null,
    @SerializedName("downloadCount")
    val downloadCount: Int? = null,
    @SerializedName("isMember")
    val isMember: Boolean? = null,
    @SerializedName("trafficQuotaBytes")
    val trafficQuotaBytes: Long? = null,
    @SerializedName("trafficUsedBytes")
    val trafficUsedBytes: Long? = null,
    @SerializedName("trafficRemainingBytes")
    val trafficRemainingBytes: Long? = null,
    val throttled: Boolean? = null,
    @SerializedName("speedLimitBps")
    val speedLimitBps: Long? = null,
    val error: String? = null,
    val detail: String? = null,
    val code: String? = null
)
