/*
 * Gson-mapped full detail of one comic work, with its chapters nested as a list of
 * ComicChapterDto.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, fields absent from the JSON keep zero counts, empty
 * strings or null lists.
 */
data class ComicWorkDetailDto(
    val id: Long = 0,
    val title: String = "",
    val author: List<String>? = null,
    val tags: List<String>? = null,
    val description: String = "",
    val likes: Int = 0,
    val views: Int = 0,
    @SerializedName("coverUrl")
    val coverUrl: String = "",
    @SerializedName("updatedAt")
    val updatedAt: String = "",
    val chapters: List<ComicChapterDto>? = null
)
