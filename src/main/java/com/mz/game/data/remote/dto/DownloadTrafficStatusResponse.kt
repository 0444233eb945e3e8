/*
 * Reply to a traffic status query, with an optional status object and error text.
 */
package com.mz.game.data.remote.dto

data class DownloadTrafficStatusResponse(
    val success: Boolean,
    val traffic: DownloadTrafficStatusDto? = null,
    val error: String? = null,
)
