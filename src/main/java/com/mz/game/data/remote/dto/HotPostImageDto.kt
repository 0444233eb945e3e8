/*
 * Pairs an image key with its URL for a post's image list.
 */
package com.mz.game.data.remote.dto

data class HotPostImageDto(
    val key: String = "",
    val url: String = ""
)
