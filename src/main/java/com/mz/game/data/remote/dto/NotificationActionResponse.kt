/*
 * Holds an action outcome: a success flag, plus an optional message and error.
 */
package com.mz.game.data.remote.dto

data class NotificationActionResponse(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
