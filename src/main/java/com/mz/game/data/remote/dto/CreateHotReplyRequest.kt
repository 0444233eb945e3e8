/*
 * Gson request body for a hot reply; replyId and imageKeys are optional, defaulting to null and
 * empty.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class CreateHotReplyRequest(
    val content: String,
    @SerializedName("replyId") val replyId: String? = null,
    @SerializedName("imageKeys") val imageKeys: List<String> = emptyList(),
)
