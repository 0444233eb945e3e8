/*
 * A title string paired with an integer level, defaulting to empty and 0.
 */
package com.mz.game.data.remote.dto

data class CommentTitleDto(
    val title: String = "",
    val level: Int = 0,
)
