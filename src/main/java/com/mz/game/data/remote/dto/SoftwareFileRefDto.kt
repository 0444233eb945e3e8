/*
 * Describes one file reference by id, name and numeric size, plus optional package size text.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * id, fileName and fileSize have no defaults. packageSize may be missing.
 */
data class SoftwareFileRefDto(
    val id: String,
    @SerializedName("fileName")
    val fileName: String,
    @SerializedName("fileSize")
    val fileSize: Long,
    @SerializedName("packageSize")
    val packageSize: String? = null,
)
