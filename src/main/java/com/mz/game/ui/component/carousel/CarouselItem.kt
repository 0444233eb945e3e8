/*
 * One carousel entry; subtitle, image and link may be null.
 */
package com.mz.game.ui.component.carousel

data class CarouselItem(
    val id: String,
    val title: String,
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val linkUrl: String? = null
)
