/*
 * Response to posting a software comment; every field has a default, so success reads false when
 * that key is absent.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class CreateSoftwareCommentResponse(
    val success: Boolean = false,
    val msg: String? = null,
    val message: String? = null,
    @SerializedName("commentConfig") val commentConfig: CommentConfigDto? = null,
    val error: String? = null
)
