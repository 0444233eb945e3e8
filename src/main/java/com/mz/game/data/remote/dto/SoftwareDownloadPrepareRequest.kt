/*
 * Gson-serialized request carrying a path, which defaults to "standard", and an optional
 * clientPath.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class SoftwareDownloadPrepareRequest(
    val path: String = "standard",
    @SerializedName("clientPath")
    val clientPath: String? = null
)
