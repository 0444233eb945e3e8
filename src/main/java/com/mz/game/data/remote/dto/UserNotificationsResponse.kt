/*
 * Wraps one page of notifications; items, total, hasMore and page may be null, and success
 * defaults to false.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class UserNotificationsResponse(
    val success: Boolean = false,
    val items: List<UserNotificationDto>? = null,
    val total: Int? = null,
    @SerializedName("hasMore")
    val hasMore: Boolean? = null,
    val page: Int? = null,
    val error: String? = null
)
