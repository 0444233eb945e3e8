/*
 * Gson-mapped app status whose defaults keep the app and browsing enabled with no disabled reason.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class AppSoftwareStatus(
    val enabled: Boolean = true,
    @SerializedName("disabledReason") val disabledReason: String = "",
    @SerializedName("browseEnabled") val browseEnabled: Boolean = true
)
