package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 应用校验状态 */
data class AppAttestationStatus(
    val enabled: Boolean = false,
    @SerializedName("signSecret") val signSecret: String? = null,
    val pkg: String? = null,
    val sig: String? = null,
    val ver: String? = null
)
