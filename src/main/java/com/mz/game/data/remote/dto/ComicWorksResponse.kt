/*
 * Gson-parsed page of comic works, holding the echoed query fields, a total, an optional redirect
 * album id, an error, and a nullable list that defaults to null.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ComicWorksResponse(
    val success: Boolean = false,
    @SerializedName("assetReferer") val assetReferer: String? = null,
    val page: Int = 1,
    val sort: String? = null,
    val keyword: String? = null,
    val category: String? = null,
    val total: Int = 0,
    @SerializedName("redirectAlbumId") val redirectAlbumId: Long? = null,
    val list: List<ComicWorkDto>? = null,
    val error: String? = null,
)
