package com.mz.game.feature.comic.aggregation

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mz.game.data.local.entity.DongmanFavoriteEntity
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.data.repository.DongmanFavoriteRepository
import com.mz.game.data.repository.DongmanRepository
import com.mz.game.data.repository.toVideoItem
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * 动漫聚合首页：频道切换、搜索、分页列表与本地收藏。
 *
 * 点击条目时把条目与当前列表（收藏模式下为收藏列表）一起交给 [onAnimeItemClick]，作为播放队列。
 */
@Composable
internal fun DongmanHubScreen(
    state: DongmanHubState,
    isActive: Boolean,
    onAnimeItemClick: (DongmanVideoItem, List<DongmanVideoItem>) -> Unit,
    favoriteRepository: DongmanFavoriteRepository?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = remember { DongmanRepository() }
    val favorites = remember { mutableStateOf<List<DongmanFavoriteEntity>>(emptyList()) }

    val appliedKeyword = state.appliedKeyword
    val selectedChannelId = state.selectedChannelId
    // Read without inserting, so composing never writes the cache map.
    val cache = state.listCaches[state.listCacheKey(appliedKeyword, selectedChannelId)] ?: DongmanListCache()
    val gridState = state.gridStateFor(appliedKeyword, selectedChannelId)

    // 频道只在页面首次可见时拉取；失败时保留内置频道，下次可见再试。
    LaunchedEffect(isActive) {
        if (!isActive || state.channelsLoaded) return@LaunchedEffect
        repository.fetchChannels(context).onSuccess {
            state.channels = it
            state.channelsLoaded = true
        }
    }

    LaunchedEffect(favoriteRepository) {
        favoriteRepository?.observeFavorites()?.collect(DongmanHubFavoritesCollector(favorites))
    }

    // 频道或搜索词变化后加载第一页；已加载过的列表直接复用。
    LaunchedEffect(isActive, appliedKeyword, selectedChannelId, state.showFavorites) {
        if (!isActive || state.showFavorites) return@LaunchedEffect
        if (state.listCaches[state.listCacheKey(appliedKeyword, selectedChannelId)]?.loaded == true) return@LaunchedEffect
        dongmanHubReloadAfterChannel(state, appliedKeyword, repository, context, selectedChannelId)
    }

    // 滚到末尾附近时加载下一页。
    LaunchedEffect(isActive, appliedKeyword, selectedChannelId, state.showFavorites) {
        if (!isActive || state.showFavorites) return@LaunchedEffect
        snapshotFlow {
            val c = state.listCaches[state.listCacheKey(appliedKeyword, selectedChannelId)]
            if (c != null && !state.listLoading && !state.loadingMore && c.hasMore && c.items.isNotEmpty()) {
                val layout = gridState.layoutInfo
                val last = layout.visibleItemsInfo.lastOrNull()
                last != null && last.index >= layout.totalItemsCount - 4
            } else {
                false
            }
        }.distinctUntilChanged()
            .collect(DongmanHubLoadMoreCollector(state, appliedKeyword, repository, context, selectedChannelId))
    }

    val onVideoClick: (DongmanVideoItem) -> Unit = { item -> onAnimeItemClick(item, state.cacheFor().items) }
    val onFavoriteClick: (DongmanVideoItem) -> Unit = { item ->
        onAnimeItemClick(item, favorites.value.map { it.toVideoItem() })
    }

    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer),
        state = gridState,
        contentPadding = PaddingValues(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "search", span = { GridItemSpan(maxLineSpan) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = state.searchInput,
                    onValueChange = { state.searchInput = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("搜索动漫") },
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                    trailingIcon = {
                        DongmanHubClearSearchButton(state, appliedKeyword, scope, repository, context, selectedChannelId)()
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { state.applySearch(state.searchInput) }),
                )
                IconButton(onClick = { state.showFavorites = !state.showFavorites }) {
                    Icon(
                        if (state.showFavorites) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                        contentDescription = "收藏",
                        tint = if (state.showFavorites) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }

        if (state.showFavorites) {
            if (favorites.value.isEmpty()) {
                item(key = "fav-empty", span = { GridItemSpan(maxLineSpan) }) { HubMessage("暂无收藏") }
            } else {
                items(
                    count = favorites.value.size,
                    key = { "fav-${favorites.value[it].videoId}" },
                ) { index -> DongmanFavoriteGridItem(favorites.value, onFavoriteClick)(this, index) }
            }
            return@LazyVerticalGrid
        }

        // 搜索时不按频道过滤，频道行隐藏。
        if (appliedKeyword.isBlank()) {
            item(key = "channels", span = { GridItemSpan(maxLineSpan) }) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                    items(state.channels, key = { it.id }) { channel ->
                        FilterChip(
                            selected = channel.id == selectedChannelId,
                            onClick = {
                                // 再次点击当前频道回到顶部。
                                if (channel.id == selectedChannelId) {
                                    scope.launch { dongmanHubScrollGridToTop(gridState) }
                                } else {
                                    state.selectChannel(channel)
                                }
                            },
                            label = { DongmanHubChannelNameText(channel)() },
                        )
                    }
                }
            }
        }

        when {
            cache.items.isEmpty() && (state.listLoading || !cache.loaded) ->
                item(key = "loading", span = { GridItemSpan(maxLineSpan) }) {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }
            cache.items.isEmpty() && cache.errorMessage != null ->
                item(key = "error", span = { GridItemSpan(maxLineSpan) }) {
                    HubMessage("加载失败：${cache.errorMessage}", action = "重试") {
                        scope.launch {
                            dongmanHubReloadList(state, appliedKeyword, repository, context, selectedChannelId, useLoading = true)
                        }
                    }
                }
            cache.items.isEmpty() ->
                item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                    HubMessage(if (appliedKeyword.isBlank()) "暂无内容" else "没有找到「$appliedKeyword」")
                }
            else -> {
                items(
                    count = cache.items.size,
                    key = { "v-${cache.items[it].id}" },
                ) { index -> DongmanVideoGridItem(cache.items, onVideoClick)(this, index) }
                item(key = "footer", span = { GridItemSpan(maxLineSpan) }) {
                    when {
                        state.loadingMore -> Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(24.dp))
                        }
                        cache.errorMessage != null -> HubMessage("加载失败：${cache.errorMessage}", action = "重试") {
                            scope.launch { dongmanHubLoadMore(state, appliedKeyword, repository, context, selectedChannelId) }
                        }
                        !cache.hasMore -> HubMessage("没有更多了")
                    }
                }
            }
        }
    }
}

@Composable
private fun HubMessage(text: String, action: String? = null, onAction: () -> Unit = {}) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp, horizontal = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (action != null) TextButton(onClick = onAction) { Text(action) }
    }
}

/** 动漫卡片：竖版海报、更新状态角标与标题。 */
@Composable
fun DongmanVideoCard(video: DongmanVideoItem, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Surface(onClick = onClick, modifier = modifier, shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface) {
        Column {
            Box {
                AsyncImage(
                    model = video.pic,
                    contentDescription = video.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(3f / 4f)
                        .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                )
                if (video.continu.isNotBlank()) {
                    Text(
                        video.continu,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(topStart = 6.dp))
                            .padding(horizontal = 4.dp, vertical = 1.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                    )
                }
            }
            Text(
                video.name,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val sub = listOf(video.year, video.type).filter { it.isNotBlank() }.joinToString(" · ")
            if (sub.isNotEmpty()) {
                Text(
                    sub,
                    modifier = Modifier.padding(start = 6.dp, end = 6.dp, bottom = 6.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * 重新加载当前列表的第一页（有搜索词时为搜索结果，否则为频道列表）。
 * 结果写入该搜索词 / 频道自己的缓存；失败时标记已加载并记下错误，由「重试」再次请求。
 */
internal suspend fun dongmanHubReloadList(
    state: DongmanHubState,
    appliedKeyword: String,
    repository: DongmanRepository,
    context: Context,
    selectedChannelId: Int,
    useLoading: Boolean,
) {
    if (useLoading) state.listLoading = true
    state.listError = null
    try {
        val result = if (appliedKeyword.isNotBlank()) {
            repository.search(context, appliedKeyword, page = 1)
        } else {
            repository.list(context, selectedChannelId, page = 1)
        }
        result.onSuccess { page ->
            state.updateCache(appliedKeyword, selectedChannelId) {
                DongmanListCache(items = page.items, page = 1, hasMore = page.hasMore, loaded = true)
            }
        }.onFailure { e ->
            val message = e.message ?: "加载失败"
            state.listError = message
            state.updateCache(appliedKeyword, selectedChannelId) { it.copy(loaded = true, errorMessage = message) }
        }
    } finally {
        if (useLoading) state.listLoading = false
    }
}

/** 加载下一页并按 id 去重追加；没有更多、未加载或正在加载时不请求。 */
internal suspend fun dongmanHubLoadMore(
    state: DongmanHubState,
    appliedKeyword: String,
    repository: DongmanRepository,
    context: Context,
    selectedChannelId: Int,
) {
    val current = state.cacheFor(appliedKeyword, selectedChannelId)
    if (state.loadingMore || !current.loaded || !current.hasMore) return
    val next = current.page + 1
    state.loadingMore = true
    try {
        val result = if (appliedKeyword.isNotBlank()) {
            repository.search(context, appliedKeyword, page = next)
        } else {
            repository.list(context, selectedChannelId, page = next)
        }
        result.onSuccess { page ->
            state.updateCache(appliedKeyword, selectedChannelId) { c ->
                val ids = c.items.map { it.id }.toSet()
                c.copy(
                    items = c.items + page.items.filter { it.id !in ids },
                    page = next,
                    hasMore = page.hasMore && page.items.isNotEmpty(),
                    errorMessage = null,
                )
            }
        }.onFailure { e ->
            state.updateCache(appliedKeyword, selectedChannelId) { it.copy(errorMessage = e.message ?: "加载失败") }
        }
    } finally {
        state.loadingMore = false
    }
}
