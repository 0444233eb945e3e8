/*
 * Carries a review action's outcome; success defaults to false, message and error stay optional.
 */
package com.mz.game.data.remote.dto

data class ReviewActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null,
)
