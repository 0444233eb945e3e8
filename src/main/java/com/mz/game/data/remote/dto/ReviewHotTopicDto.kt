/*
 * Carries the optional id and name of a post's topic; either may be null.
 */
package com.mz.game.data.remote.dto

data class ReviewHotTopicDto(
    val id: String? = null,
    val name: String? = null
)
