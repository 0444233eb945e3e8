/*
 * Models the reply to joining an activity, carrying the resulting joined state.
 */
package com.mz.game.data.remote.dto

data class ActivityJoinResponse(
    val success: Boolean = false,
    val message: String? = null,
    val joined: Boolean = false,
    val error: String? = null
)
