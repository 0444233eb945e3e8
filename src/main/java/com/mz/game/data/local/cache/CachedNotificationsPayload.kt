package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.UserNotificationDto
import com.mz.game.data.repository.NotificationsPage

/** 通知列表缓存 payload。 */
data class CachedNotificationsPayload(
    val items: List<UserNotificationDto>,
    val total: Int,
    val hasMore: Boolean,
    val page: Int
) {
    /** 转换为 [NotificationsPage] 结构。 */
    fun toPage() = NotificationsPage(items, total, hasMore, page)
}
