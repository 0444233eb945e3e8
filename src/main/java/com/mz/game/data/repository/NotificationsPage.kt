/*
 * Holds one page of user notifications, with the total count, a has-more flag and the page number.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.UserNotificationDto

data class NotificationsPage(
    val items: List<UserNotificationDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int
)
