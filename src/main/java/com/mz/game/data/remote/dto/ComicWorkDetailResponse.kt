/*
 * Gson-mapped reply for a work-detail request, where work stays null when absent, beside optional
 * error text.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ComicWorkDetailResponse(
    val success: Boolean = false,
    @SerializedName("assetReferer")
    val assetReferer: String? = null,
    val work: ComicWorkDetailDto? = null,
    val error: String? = null
)
