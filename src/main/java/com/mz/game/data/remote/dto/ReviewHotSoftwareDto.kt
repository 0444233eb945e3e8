/*
 * Carries the optional id and title of the software a post refers to.
 */
package com.mz.game.data.remote.dto

data class ReviewHotSoftwareDto(
    val id: String? = null,
    val title: String? = null
)
