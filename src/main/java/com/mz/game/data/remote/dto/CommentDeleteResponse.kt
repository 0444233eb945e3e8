/*
 * Comment-deletion result, where message, msg and error are each optional text.
 */
package com.mz.game.data.remote.dto

data class CommentDeleteResponse(
    val success: Boolean = false,
    val message: String? = null,
    val msg: String? = null,
    val error: String? = null,
)
