/*
 * Gson-mapped sponsor settings, disabled by default; AppSponsorConfig.fromStatus copies them and
 * raises downloadInterval to at least 1.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class AppSponsorStatus(
    val enabled: Boolean = false,
    val title: String = "",
    val message: String = "",
    val link: String = "",
    @SerializedName("imageUrl") val imageUrl: String = "",
    @SerializedName("downloadInterval") val downloadInterval: Int = 5
)
