package com.mz.game.feature.main

import androidx.compose.runtime.MutableIntState

import com.mz.game.data.repository.NotificationRepository

internal suspend fun unreadNotificationCountEffect(
    notificationRepository: NotificationRepository,
    unreadNotificationCount: MutableIntState,
) {
    val result = notificationRepository.fetchUnreadCount()
    if (result.isSuccess) {
        unreadNotificationCount.intValue = result.getOrThrow()
    }
}
