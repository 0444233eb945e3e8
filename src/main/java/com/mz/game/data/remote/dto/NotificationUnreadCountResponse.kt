/*
 * Carries a success flag, an unread count read from the JSON key unreadCount, and an optional
 * error.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class NotificationUnreadCountResponse(
    val success: Boolean = false,
    @SerializedName("unreadCount") val unreadCount: Int = 0,
    val error: String? = null
)
