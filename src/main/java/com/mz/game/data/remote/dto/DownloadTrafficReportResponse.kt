/*
 * Server reply to a traffic report, with optional accepted byte count, updated traffic status and
 * error text.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Only success has no default; the other fields are null when absent.
 */
data class DownloadTrafficReportResponse(
    val success: Boolean,
    @SerializedName("acceptedBytes") val acceptedBytes: Long? = null,
    val traffic: DownloadTrafficStatusDto? = null,
    val error: String? = null,
)
