/*
 * Request body for a software comment; reply defaults to null.
 */
package com.mz.game.data.remote.dto

data class CreateSoftwareCommentRequest(
    val content: String,
    val reply: String? = null
)
