/*
 * Holds a success flag, an optional message, a pinned flag and an optional error.
 */
package com.mz.game.data.remote.dto

data class PinSoftwareCommentResponse(
    val success: Boolean = false,
    val message: String? = null,
    val pinned: Boolean = false,
    val error: String? = null
)
