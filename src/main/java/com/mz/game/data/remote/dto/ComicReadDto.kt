/*
 * Reading payload for one chapter: ids, page count and pages.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * totalPages is stored separately and is not derived from pages.
 */
data class ComicReadDto(
    @SerializedName("chapterId") val chapterId: Long = 0,
    @SerializedName("albumId") val albumId: Long = 0,
    @SerializedName("scrambleId") val scrambleId: Long = 0,
    @SerializedName("totalPages") val totalPages: Int = 0,
    val pages: List<ComicReadPageDto>? = null
)
