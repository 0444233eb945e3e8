package com.mz.game.feature.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.UserNotificationDto
import com.mz.game.data.repository.NotificationRepository
import com.mz.game.utils.FormatRelativeTime
import com.mz.game.utils.showErrorToast
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
private fun formatNotificationTimeComposable(time: Long): String {
    // A non-positive timestamp is treated as missing and shows no time.
    if (time <= 0) return ""
    // The epoch millis are rendered in the device time zone as "yyyy-MM-dd HH:mm:ss", which is the
    // text FormatRelativeTime receives.
    return FormatRelativeTime(
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .format(LocalDateTime.ofInstant(Instant.ofEpochMilli(time), ZoneId.systemDefault()))
    )
}

@Composable
fun NotificationsTabScreen(
    onNotificationClick: (UserNotificationDto) -> Unit,
    onUnreadCountChanged: (Int) -> Unit = {},
    refreshKey: Int = 0,
    modifier: Modifier = Modifier,
    filter: NotificationFilter = NotificationFilter.All,
    onFilterChanged: ((NotificationFilter) -> Unit)? = null,
    repository: NotificationRepository = remember { NotificationRepository() },
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    var activeFilter by remember { mutableStateOf(filter) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var notifications by remember { mutableStateOf(emptyList<UserNotificationDto>()) }
    var hasMore by remember { mutableStateOf(false) }
    var currentPage by remember { mutableIntStateOf(0) }
    var appendJob by remember { mutableStateOf<Job?>(null) }

    // The parent's filter is copied into local state. Chips can also change activeFilter directly,
    // and either change restarts the load effect.
    LaunchedEffect(filter) {
        if (activeFilter != filter) {
            activeFilter = filter
        }
    }

    // activeFilter is read when the request is made, so a page always uses the filter that is
    // current at call time.
    suspend fun loadPage(page: Int, append: Boolean) {
        if (append) {
            // Appends are skipped while another append or a full reload is running, so two pages
            // are never fetched at once. Full reloads are not guarded.
            if (loadingMore || loading) return
            loadingMore = true
        } else {
            loading = true
        }
        try {
            val result = repository.fetchNotifications(type = activeFilter.apiType, page = page)
            result.onSuccess { data ->
                if (append) {
                    // Items already shown are dropped from the next page, because LazyColumn
                    // requires unique keys (it.id). Rows can shift between pages when new
                    // notifications arrive, so the same id may come back.
                    val currentIds = notifications.map { it.id }.toSet()
                    val nextItems = data.items.filter { it.id !in currentIds }
                    notifications = notifications + nextItems
                    currentPage = data.page
                    // Paging stops when a page adds no new ids, even if the server still reports
                    // more. Otherwise a page made only of duplicates would leave the list at the
                    // bottom and trigger the same next page again and again.
                    hasMore = data.hasMore && nextItems.isNotEmpty()
                } else {
                    notifications = data.items
                    currentPage = data.page
                    hasMore = data.hasMore
                }
            }.onFailure { error ->
                showErrorToast(context, error, if (append) "加载更多失败" else "加载通知失败")
            }
        } finally {
            // The flag is cleared in finally so that an exception or a cancelled coroutine never
            // leaves the spinner stuck or blocks later appends.
            if (append) {
                loadingMore = false
            } else {
                loading = false
            }
        }
    }

    suspend fun refreshUnreadCount() {
        repository.fetchUnreadCount().onSuccess(onUnreadCountChanged)
    }

    // The state is reset before loading so that a refresh or filter change never shows rows from
    // the previous filter. Setting loading first makes the spinner replace the list at once.
    LaunchedEffect(refreshKey, activeFilter) {
        appendJob?.cancel()
        appendJob = null
        currentPage = 0
        hasMore = false
        notifications = emptyList()
        loading = true
        loadingMore = false
        loadPage(page = 1, append = false)
        // The unread count is fetched only after the page request finishes, because both run in
        // this one coroutine.
        refreshUnreadCount()
    }

    // Keying on size, hasMore and currentPage restarts the snapshotFlow after each page. That
    // resets distinctUntilChanged, so a list still at the bottom after an append can emit true
    // again and fetch the following page.
    LaunchedEffect(refreshKey, activeFilter, notifications.size, hasMore, currentPage) {
        // Emits true once the last visible item is close to the end of the list
        snapshotFlow {
            if (loading || !hasMore || notifications.isEmpty()) return@snapshotFlow false
            // A running append keeps the value true, as it was when the append began, so a failed
            // page is not asked for again until the user scrolls back to the end.
            if (loadingMore) return@snapshotFlow true
            val layoutInfo = listState.layoutInfo
            val totalItemsCount = layoutInfo.totalItemsCount
            if (totalItemsCount <= 0) return@snapshotFlow false
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return@snapshotFlow false
            val isReachingBottom = layoutInfo.visibleItemsInfo.lastOrNull()
                ?.let { it.offset + it.size <= layoutInfo.viewportEndOffset + 120 }
                ?: false
            val loadingFooterItemCount = if (loadingMore) 1 else 0
            // Example: with 20 items and no footer, loading starts once index 17 or later is
            // visible and its bottom edge is within 120 px past the viewport end.
            isReachingBottom && lastVisibleIndex >= totalItemsCount - loadingFooterItemCount - 3
        }
            .distinctUntilChanged()
            .collect { shouldLoad ->
                if (shouldLoad && hasMore) {
                    // This runs in the composition scope, not the effect's scope. The load changes
                    // notifications.size and currentPage, which restarts this effect, and that
                    // restart would cancel a child of the effect mid-request.
                    appendJob = coroutineScope.launch {
                        loadPage(page = currentPage + 1, append = true)
                    }
                }
            }
    }

    Column(
        modifier = modifier.fillMaxSize(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selecting a chip reloads the list even when the parent ignores onFilterChanged,
            // because activeFilter is a key of the load effect.
            NotificationFilter.entries.forEach { option ->
                FilterChip(
                    selected = activeFilter == option,
                    onClick = {
                        activeFilter = option
                        onFilterChanged?.invoke(option)
                    },
                    label = { Text(option.label) },
                )
            }
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            when {
                // Loading is checked before emptiness, so the empty text does not flash while a
                // reload has just cleared the list.
                loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator()
                    }
                }

                notifications.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "暂无通知",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        items(notifications, key = { it.id }) { item ->
                            NotificationListItem(
                                item = item,
                                onClick = {
                                    coroutineScope.launch {
                                        // The row turns read and the count is refreshed only when
                                        // markRead succeeds. onNotificationClick runs either way,
                                        // after the request returns.
                                        val marked = repository.markRead(item.id)
                                        if (marked.isSuccess) {
                                            notifications = notifications.map {
                                                if (it.id == item.id) it.copy(read = true) else it
                                            }
                                            refreshUnreadCount()
                                        }
                                        onNotificationClick(item)
                                    }
                                },
                            )
                        }
                        if (loadingMore) {
                            // The footer has its own key so it can share the list with the
                            // notification rows.
                            item(key = "loading_more") {
                                Box(
                                    modifier = Modifier.fillMaxWidth(),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    CircularProgressIndicator()
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NotificationListItem(
    item: UserNotificationDto,
    onClick: () -> Unit,
) {
    // Types not listed fall back to the Campaign icon here and to the generic label below.
    val icon = when (item.type) {
        "software_approved", "comment_approved", "hot_post_approved", "official" -> Icons.Filled.Campaign
        "comment_reply", "hot_post_reply" -> Icons.Filled.Reply
        "comment_like", "hot_post_like" -> Icons.Filled.Favorite
        else -> Icons.Filled.Campaign
    }
    val typeLabel = when (item.type) {
        "software_approved", "comment_approved", "hot_post_approved" -> "审核"
        "comment_reply", "hot_post_reply" -> "回复"
        "comment_like", "hot_post_like" -> "点赞"
        "official" -> "官方通知"
        else -> "通知"
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (item.read) {
                MaterialTheme.colorScheme.surface
            } else {
                MaterialTheme.colorScheme.surfaceContainerLow
            },
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = if (item.read) 0.dp else 1.dp),
    ) {
        // IntrinsicSize.Min gives the row a bounded height, so the 4 dp unread strip's fillMaxSize
        // matches the content height instead of being unbounded.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
        ) {
            if (!item.read) {
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.primary),
                )
            }
            Row(
                modifier = Modifier
                    .weight(1f)
                    .padding(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = item.title.ifBlank { typeLabel },
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = if (item.read) FontWeight.Medium else FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        if (!item.read) {
                            Text(
                                text = "未读",
                                modifier = Modifier
                                    .padding(start = 8.dp)
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                    Text(
                        text = item.body,
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    if (item.softwareName.isNotBlank()) {
                        Text(
                            text = "来自：${item.softwareName}",
                            modifier = Modifier.padding(top = 6.dp),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    Text(
                        text = formatNotificationTimeComposable(item.createdAt),
                        modifier = Modifier.padding(top = 6.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}
