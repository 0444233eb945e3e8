/*
 * Models the activity-list reply: a success flag, optional items and optional error text.
 */
package com.mz.game.data.remote.dto

data class ActivitiesResponse(
    val success: Boolean = false,
    val items: List<ActivityDto>? = null,
    val error: String? = null
)
