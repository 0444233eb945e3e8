/*
 * Wraps a carousel list reply; items defaults to null rather than an empty list.
 */
package com.mz.game.data.remote.dto

data class CarouselListResponse(
    val success: Boolean = false,
    val items: List<CarouselItemDto>? = null,
    val error: String? = null,
)
