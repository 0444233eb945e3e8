/*
 * Acts as a flow collector that drives pagination. Each true value launches a coroutine in the
 * given scope, which calls loadPage in append mode for the page after currentPage. It passes along
 * the shared Compose state holders (loading flags, active filter, item list, page counter and
 * hasMore) for loadPage to use.
 */
package com.mz.game.feature.notifications

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.UserNotificationDto
import com.mz.game.data.repository.NotificationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** 收到 true 时追加加载下一页 */
internal class NotificationsTabLoadCollector(
    private val scope: CoroutineScope,
    private val currentPage: MutableIntState,
    private val notificationRepository: NotificationRepository,
    private val loadingMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val activeFilter: MutableState<NotificationFilter>,
    private val items: MutableState<List<UserNotificationDto>>,
    private val hasMore: MutableState<Boolean>,
    private val context: Context,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) return
        // emit returns right after launching, so the collecting flow is not suspended while a page
        // loads.
        scope.launch {
            // Read inside the coroutine when it runs, so currentPage 2 gives pageToLoad 3.
            val nextPage = currentPage.intValue + 1
            loadPage(
                repo = notificationRepository,
                pageToLoad = nextPage,
                append = true,
                loadingMore = loadingMore,
                loading = loading,
                activeFilter = activeFilter,
                items = items,
                currentPage = currentPage,
                hasMore = hasMore,
                context = context,
            )
        }
    }
}
