/*
 * Renders one notification row and wires its click. When the row is clicked, a coroutine starts in
 * the given scope. An unread notification is first marked read through the repository, which
 * updates the shared item list and refreshes the unread count. The click callback runs after that.
 */
package com.mz.game.feature.notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mz.game.data.remote.dto.UserNotificationDto
import com.mz.game.data.repository.NotificationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.NotificationItemContent(
    index: Int,
    notifications: List<UserNotificationDto>,
    coroutineScope: CoroutineScope,
    notificationRepository: NotificationRepository,
    onUnreadCountChanged: (Int) -> Unit,
    onNotificationClick: (UserNotificationDto) -> Unit,
    itemsState: MutableState<List<UserNotificationDto>>,
) {
    val dto = notifications[index]
    // Rebuilt only when a listed key changes; itemsState is not a key but is read via value at
    // click time, so the latest list is used.
    val onItemClick: () -> Unit = remember(coroutineScope, dto, notificationRepository, onUnreadCountChanged, onNotificationClick) {
        {
            coroutineScope.launch {
                // 未读通知先标记为已读，再打开
                if (!dto.read) {
                    // The list update and count refresh happen only on success; on failure the row
                    // stays unread.
                    notificationRepository.markRead(dto.id).onSuccess {
                        // Swaps in a new list where only the entry with the matching id is copied
                        // with read set to true.
                        itemsState.value = itemsState.value.map {
                            if (it.id == dto.id) it.copy(read = true) else it
                        }
                        refreshUnreadCount(notificationRepository, onUnreadCountChanged)
                    }
                }
                // Reached whether or not marking read succeeded, and also for notifications that
                // were already read.
                onNotificationClick(dto)
            }
        }
    }
    NotificationListItem(
        notification = dto,
        onClick = onItemClick,
    )
}
