/*
 * Quota snapshot holding the member flag, quota, used and remaining bytes, throttle flag and an
 * optional speedLimitBps.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Gson can use the no-arg constructor and absent fields read as
 * false, 0 or null.
 */
data class DownloadTrafficStatusDto(
    @SerializedName("isMember") val isMember: Boolean = false,
    @SerializedName("quotaBytes") val quotaBytes: Long = 0L,
    @SerializedName("usedBytes") val usedBytes: Long = 0L,
    @SerializedName("remainingBytes") val remainingBytes: Long = 0L,
    val throttled: Boolean = false,
    @SerializedName("speedLimitBps") val speedLimitBps: Long? = null,
)
