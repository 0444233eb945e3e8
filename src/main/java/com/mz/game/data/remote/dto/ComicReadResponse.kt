/*
 * Gson-mapped reply for reading a comic, holding a success flag, an optional referer, the read
 * payload and error text.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ComicReadResponse(
    val success: Boolean = false,
    @SerializedName("assetReferer")
    val assetReferer: String? = null,
    val read: ComicReadDto? = null,
    val error: String? = null
)
