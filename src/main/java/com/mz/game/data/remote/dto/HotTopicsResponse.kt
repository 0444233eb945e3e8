/*
 * Wraps the topic list with a success flag and error text.
 */
package com.mz.game.data.remote.dto

data class HotTopicsResponse(
    val success: Boolean = false,
    val topics: List<HotTopicDto>? = null,
    val error: String? = null
)
