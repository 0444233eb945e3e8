/*
 * Carries the result of a favorite request and whether the item is now favorited.
 */
package com.mz.game.data.remote.dto

data class SoftwareFavoriteResponse(
    val success: Boolean = false,
    val message: String? = null,
    val favorited: Boolean = false,
    val error: String? = null
)
