/*
 * Holds one image entry of a post as a key and a URL, both optional.
 */
package com.mz.game.data.remote.dto

data class ReviewImageDto(
    val key: String? = null,
    val url: String? = null
)
