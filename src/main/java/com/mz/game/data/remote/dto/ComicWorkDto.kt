/*
 * Gson-mapped summary of one comic work for listings; here author is a single string, not a list.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ComicWorkDto(
    val id: Long = 0,
    val title: String = "",
    val author: String = "",
    @SerializedName("coverUrl")
    val coverUrl: String = "",
    @SerializedName("updatedAt")
    val updatedAt: String = "",
    val liked: Int = 0,
    @SerializedName("categoryTitle")
    val categoryTitle: String = ""
)
