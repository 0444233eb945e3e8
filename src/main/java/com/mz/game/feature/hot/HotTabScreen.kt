/*
 * Shows a pull-to-refresh feed of posts, with tab pills above it and a create button floating at
 * the bottom end, and fetches its pages from HotPostRepository. HotTabScreen keeps the feed in
 * snapshot state holders and passes them to loadPage, which does every feed fetch. loadPage is
 * called from four places: a tab or filter change, a refreshTick bump, pull-to-refresh and the
 * scroll trigger near the end of the list. Each call sets one busy flag (loading, refreshing or
 * loadingMore) before it fetches and clears it afterwards, and those flags stop a load-more from
 * starting while another load runs. Page one replaces the list, and later pages append only posts
 * whose ids are not yet present.
 */
package com.mz.game.feature.hot

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * The first value is the key passed to the repository as tab and the second is the pill label.
 * List order is the order of the pills.
 */
internal val hotFeedTabs = listOf(
    HotFeedTab("recommend", "推荐"),
    HotFeedTab("latest", "最新"),
    HotFeedTab("hot", "最热"),
)

/**
 * The default repository is remembered, so one instance lasts as long as this call stays in the
 * composition. A caller can pass its own instead.
 */
@Composable
fun HotTabScreen(
    onPostClick: (postId: String) -> Unit,
    onCreateClick: () -> Unit,
    modifier: Modifier = Modifier,
    /** 按软件 id 拉取帖子 */
    softwareId: String? = null,
    /** 按作者用户 id 拉取帖子 */
    authorUserId: String? = null,
    /** 大于 0 且变化时：回到列表顶部并刷新 */
    refreshTick: Int = 0,
    /** 用户点击回调 */
    onUserClick: (userId: String, nickname: String) -> Unit = { _, _ -> },
    /** 软件点击回调 */
    onSoftwareClick: (softwareId: String) -> Unit = {},
    repository: HotPostRepository = remember { HotPostRepository() },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // This is keyed on the two filters, so a change of softwareId or authorUserId puts the
    // selected tab back to recommend.
    var feedTab by remember(softwareId, authorUserId) { mutableStateOf("recommend") }
    // These holders are keyed on the tab and both filters, so any change to them drops the old
    // list and flags and starts from fresh objects. The same objects are then handed to every
    // loadPage call made under that key.
    val posts = remember(feedTab, softwareId, authorUserId) { mutableStateOf<List<HotPostDto>>(emptyList()) }
    val loading = remember(feedTab, softwareId, authorUserId) { mutableStateOf(true) }
    val refreshing = remember(feedTab, softwareId, authorUserId) { mutableStateOf(false) }
    val loadingMore = remember(feedTab, softwareId, authorUserId) { mutableStateOf(false) }
    val hasMore = remember(feedTab, softwareId, authorUserId) { mutableStateOf(false) }
    val currentPage = remember(feedTab, softwareId, authorUserId) { mutableIntStateOf(0) }

    // This runs on first composition and again whenever the tab or a filter changes, and the
    // effect for the old key is cancelled. It fetches page one with neither isLoadMore nor
    // isRefresh set, so the loading flag stays set until the fetch ends.
    LaunchedEffect(feedTab, softwareId, authorUserId) {
        posts.value = emptyList()
        currentPage.intValue = 0
        hasMore.value = false
        loading.value = true
        refreshing.value = false
        loadingMore.value = false
        loadPage(
            repository = repository,
            softwareId = softwareId,
            authorUserId = authorUserId,
            loadingMore = loadingMore,
            loading = loading,
            refreshing = refreshing,
            feedTabState = { feedTab },
            posts = posts,
            currentPage = currentPage,
            hasMore = hasMore,
            context = context,
            pageNum = 1,
            isLoadMore = false,
        )
    }

    // A refreshTick above zero also triggers this on first composition. Each new value scrolls to
    // the top before refreshing, so the reloaded page is seen from its start. The old list stays
    // on screen until the new page replaces it.
    LaunchedEffect(refreshTick) {
        if (refreshTick <= 0) return@LaunchedEffect
        listState.animateScrollToItem(0)
        loadPage(
            repository = repository,
            softwareId = softwareId,
            authorUserId = authorUserId,
            loadingMore = loadingMore,
            loading = loading,
            refreshing = refreshing,
            feedTabState = { feedTab },
            posts = posts,
            currentPage = currentPage,
            hasMore = hasMore,
            context = context,
            pageNum = 1,
            isLoadMore = false,
            isRefresh = true,
        )
    }

    // The list size and hasMore are keys so the flow restarts after each page. The restarted flow
    // emits its current value again, so if the user is still at the bottom, or a short list fits
    // the screen, the next page loads without another scroll. A running page load keeps the value
    // true, as it was when the load began, so a failed page is not asked for again until the user
    // scrolls back to the end.
    LaunchedEffect(feedTab, softwareId, authorUserId, listState, posts.value.size, hasMore.value) {
        // The block reads only snapshot state, so it is evaluated again whenever a flag, the list
        // or the scroll layout changes. distinctUntilChanged then lets a load start only when the
        // value changes from false to true.
        snapshotFlow {
            // 最后一个可见项接近列表末尾且已完整露出时触发加载更多
            if (loadingMore.value) {
                true
            } else if (!loading.value &&
                !refreshing.value &&
                hasMore.value &&
                posts.value.isNotEmpty()
            ) {
                // The footer item exists only while loadingMore is true, and this branch runs only
                // when it is false, so these indexes count posts only.
                val layoutInfo = listState.layoutInfo
                val lastIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index
                val lastItem = layoutInfo.visibleItemsInfo.lastOrNull()
                // A load starts when the last visible item is among the last three posts and its
                // bottom edge lies no more than 120 pixels past the viewport end. Example: with 20
                // posts, a last visible index of 17 passes because 17 >= 20 - 3, while 16 does
                // not.
                lastIndex != null &&
                    lastItem != null &&
                    lastItem.offset + lastItem.size <= layoutInfo.viewportEndOffset + 120 &&
                    lastIndex >= posts.value.size - 3
            } else {
                false
            }
        }
            .distinctUntilChanged()
            .collect { shouldLoad ->
                if (!shouldLoad) return@collect
                // The load is launched in the composition scope, not in this effect. A successful
                // page changes posts.value.size and hasMore, which restarts this effect, so a load
                // run inside it would be cancelled by its own result. pageNum is computed at
                // launch from the page last reported.
                scope.launch {
                    loadPage(
                        repository = repository,
                        softwareId = softwareId,
                        authorUserId = authorUserId,
                        loadingMore = loadingMore,
                        loading = loading,
                        refreshing = refreshing,
                        feedTabState = { feedTab },
                        posts = posts,
                        currentPage = currentPage,
                        hasMore = hasMore,
                        context = context,
                        pageNum = currentPage.intValue + 1,
                        isLoadMore = true,
                        isRefresh = false,
                    )
                }
            }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            HotFeedFilterBar(
                selectedTab = feedTab,
                onTabSelected = { feedTab = it },
            )

            // Pull-to-refresh fetches page one again for the current tab. loadPage ignores the
            // request while a refresh is already running.
            PullToRefreshBox(
                isRefreshing = refreshing.value,
                onRefresh = {
                    scope.launch {
                        loadPage(
                            repository = repository,
                            softwareId = softwareId,
                            authorUserId = authorUserId,
                            loadingMore = loadingMore,
                            loading = loading,
                            refreshing = refreshing,
                            feedTabState = { feedTab },
                            posts = posts,
                            currentPage = currentPage,
                            hasMore = hasMore,
                            context = context,
                            pageNum = 1,
                            isLoadMore = false,
                            isRefresh = true,
                        )
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) {
                // The list is read once, so the checks below and the LazyColumn use the same list.
                val feedList = posts.value
                when {
                    // The spinner shows only for a first load into an empty list. A refresh or a
                    // load-more keeps the existing posts visible.
                    loading.value && feedList.isEmpty() -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(strokeWidth = 2.dp)
                        }
                    }

                    // This branch is reached after a load that ended empty or failed. It also
                    // shows while an empty list is being refreshed, because loading is false then.
                    feedList.isEmpty() -> {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The wording differs when the feed is filtered by author.
                            Text(
                                text = if (authorUserId != null) "你还没有发布帖子" else "暂无帖子",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }

                    else -> {
                        // The bottom padding leaves room below the last post for the floating
                        // button.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(start = 14.dp, top = 10.dp, end = 14.dp, bottom = 88.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // LazyColumn needs these post-id keys to be unique, and the id filter
                            // in loadPage keeps an appended page from adding a repeat.
                            items(items = feedList, key = { it.id }) { post ->
                                HotPostItem(
                                    post = post,
                                    onClick = { onPostClick(post.id) },
                                    scope = scope,
                                    repository = repository,
                                    posts = posts,
                                    context = context,
                                    onUserClick = onUserClick,
                                    onSoftwareClick = onSoftwareClick,
                                )
                            }
                            // The footer shows only during load-more. The scroll trigger above
                            // holds its value while loadingMore is true, so the footer itself never
                            // triggers a load.
                            if (loadingMore.value) {
                                item {
                                    HotLoadingMoreItem()
                                }
                            }
                        }
                    }
                }
            }
        }

        // The button comes after the Column inside the Box, so it is drawn above the list.
        FloatingActionButton(
            onClick = onCreateClick,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 16.dp),
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) {
            HotCreateFabIcon()
        }
    }
}

/**
 * The pills are centred in a 40dp bar, one for each entry of hotFeedTabs in list order. Tapping a
 * pill reports its key, not its label.
 */
@Composable
private fun HotFeedFilterBar(
    selectedTab: String,
    onTabSelected: (String) -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
        shadowElevation = 0.dp,
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surfaceContainerHighest,
                ) {
                    Row {
                        hotFeedTabs.forEach { (key, label) ->
                            HotFeedTabPill(
                                label = label,
                                selected = key == selectedTab,
                                onClick = { onTabSelected(key) },
                            )
                        }
                    }
                }
            }
            HorizontalDivider(
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f),
            )
        }
    }
}

/**
 * A selected pill fills with the primary color and uses semibold text. An unselected pill is
 * transparent, so the grey track behind it shows through.
 */
@Composable
internal fun HotFeedTabPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val containerColor = if (selected) MaterialTheme.colorScheme.primary else Color.Transparent
    val contentColor = if (selected) {
        MaterialTheme.colorScheme.onPrimary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        color = containerColor,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            color = contentColor,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Fetches one page for the tab that feedTabState returns at call time and merges it into posts.
 * With isLoadMore the page is appended. With isRefresh it replaces the list while the refreshing
 * flag drives the pull indicator. With neither, it replaces the list under the loading flag.
 */
private suspend fun loadPage(
    repository: HotPostRepository,
    softwareId: String?,
    authorUserId: String?,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    feedTabState: () -> String,
    posts: MutableState<List<HotPostDto>>,
    currentPage: MutableIntState,
    hasMore: MutableState<Boolean>,
    context: Context,
    pageNum: Int,
    isLoadMore: Boolean,
    isRefresh: Boolean = false,
) {
    // A load-more is dropped if any load is running, so it never overlaps a first load, a refresh
    // or another load-more.
    if (isLoadMore) {
        if (loadingMore.value || loading.value || refreshing.value) return
        loadingMore.value = true
    } else {
        // A refresh is dropped only when another refresh is running, and a first load sets its
        // flag without any check.
        if (isRefresh) {
            if (refreshing.value) return
            refreshing.value = true
        } else {
            loading.value = true
        }
    }
    try {
        val result = repository.fetchPosts(
            tab = feedTabState(),
            topicId = null,
            softwareId = softwareId,
            userId = authorUserId,
            page = pageNum,
        )
        result
            .onSuccess { page ->
                if (isLoadMore) {
                    // Example: with posts a, b, c and a page of c, d, only d is kept, and the list
                    // becomes a, b, c, d.
                    val existingIds = posts.value.map { it.id }.toSet()
                    val newItems = page.items.filter { it.id !in existingIds }
                    posts.value = posts.value + newItems
                    // The next load-more asks for this number plus one, so the page the repository
                    // reports, not pageNum, sets the next request.
                    currentPage.intValue = page.page
                    // hasMore also turns false when a page brings no new ids. This keeps the
                    // trigger from asking for further pages that only repeat posts already shown.
                    hasMore.value = page.hasMore && newItems.isNotEmpty()
                } else {
                    // Page one replaces the list outright, so posts the repository no longer
                    // returns drop out of the feed.
                    posts.value = page.items
                    currentPage.intValue = page.page
                    hasMore.value = page.hasMore
                }
            }
            .onFailure {
                // On failure, posts, page and hasMore are left as they were.
                showErrorToast(context, it, if (isLoadMore) "加载更多失败" else "加载热点失败")
            }
    } finally {
        // This runs on success, failure and cancellation, and it clears only the flag this call
        // set, so a cancelled first load cannot leave the spinner running. The early returns above
        // come before try, so a skipped call never clears another call's flag.
        when {
            isLoadMore -> loadingMore.value = false
            isRefresh -> refreshing.value = false
            else -> loading.value = false
        }
    }
}
