/*
 * Gson request body for creating a hot post.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class CreateHotPostRequest(
    val type: String,
    val title: String,
    val content: String,
    @SerializedName("softwareId") val softwareId: String? = null,
    @SerializedName("topicId") val topicId: String? = null,
    @SerializedName("imageKeys") val imageKeys: List<String> = emptyList(),
    @SerializedName("fileIds") val fileIds: List<String> = emptyList(),
)
