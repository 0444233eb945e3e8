/*
 * Shows the user's favorite games as a scrolling list fetched from SoftwareRepository in pages of
 * 20, and lets each entry be unfavorited in place. One effect loads the first page whenever
 * refreshKey changes, and a second watches the scroll position to append the next page near the
 * end of the list. Both go through loadPage, which writes the shared state (favorites, nextOffset,
 * hasMore, total and the two loading flags). The Scaffold body reads that state to choose between
 * a spinner, an error, an empty message or the list. A successful removal edits the same state
 * locally instead of reloading, and the private composables below draw one card, the count summary
 * and the list footer.
 */
package com.mz.game.feature.favorite

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.ui.component.SoftwareBadgesRow
import com.mz.game.utils.showErrorToast
import com.mz.game.utils.showSuccessToast
import com.mz.game.utils.userFacingMessage
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
fun FavoriteGamesScreen(
    onBack: () -> Unit,
    onItemClick: (SoftwareDisplayItem) -> Unit,
    refreshKey: Int = 0,
    modifier: Modifier = Modifier,
    repository: SoftwareRepository = remember { SoftwareRepository() },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Counted in LazyColumn items, which include the summary row and footer. With 20 favorites, a
    // summary and a footer there are 22 items, so loading starts once the last visible index
    // reaches 22 - 3 = 19, which is the 19th favorite because the summary sits at index 0.
    val loadMoreThreshold = 3

    // Every state keyed on refreshKey is discarded and recreated when the key changes, so a new
    // key starts from a blank list showing the full-screen spinner.
    var loading by remember(refreshKey) { mutableStateOf(true) }
    var loadingMore by remember(refreshKey) { mutableStateOf(false) }
    var errorMessage by remember(refreshKey) { mutableStateOf<String?>(null) }
    var favorites by remember(refreshKey) { mutableStateOf<List<SoftwareDisplayItem>>(emptyList()) }
    var nextOffset by remember(refreshKey) { mutableIntStateOf(0) }
    var hasMore by remember(refreshKey) { mutableStateOf(false) }
    var total by remember(refreshKey) { mutableIntStateOf(0) }
    // Not keyed on refreshKey, so a removal still in flight keeps blocking other removals even
    // after a refresh.
    var removingId by remember { mutableStateOf<String?>(null) }

    val listState = rememberLazyListState()

    // Shared by the first-page load (append = false) and scroll-triggered loads (append = true).
    // The append flag decides which spinner flag is raised and how a failure is shown.
    suspend fun loadPage(offset: Int, append: Boolean) {
        if (append) loadingMore = true else loading = true
        // Only a full load clears the previous error. An append never runs while the error screen
        // is up, because the list is not composed then.
        if (!append) errorMessage = null
        repository.fetchFavoriteGames(20, offset)
            .onSuccess { page ->
                if (append) {
                    // Skip items already shown so appended pages never duplicate entries
                    val seen = favorites.map { it.id }.toSet()
                    val newItems = page.items.filter { it.id !in seen }
                    favorites = favorites + newItems
                    // Advances from the requested offset rather than by the count of new items, so
                    // filtered duplicates do not shrink the step. For example, an append at offset
                    // 20 moves nextOffset to 40.
                    nextOffset = offset + 20
                    hasMore = page.hasMore
                } else {
                    favorites = page.items
                    // A full load always starts at offset 0, so the next request begins after its
                    // 20 items.
                    nextOffset = 20
                    hasMore = page.hasMore
                }
                // Taken from the server on both paths, so the summary resyncs after local
                // decrements from removals.
                total = page.total
            }
            .onFailure {
                if (append) {
                    // A failed append leaves the loaded list and nextOffset untouched and only
                    // shows a toast, so the list stays on screen.
                    showErrorToast(context, it, "加载更多失败")
                } else {
                    // A failed first page replaces the whole body with the error text.
                    errorMessage = it.userFacingMessage("加载失败")
                }
            }
        // Cleared after both success and failure, so the spinners and the scroll trigger are
        // released either way.
        if (append) loadingMore = false else loading = false
    }

    LaunchedEffect(refreshKey) {
        // Puts the paging fields back to the start before requesting offset 0, so nothing from an
        // earlier key leaks into the first page.
        nextOffset = 0
        hasMore = false
        total = 0
        favorites = emptyList()
        loadPage(0, append = false)
    }

    // Load the next page once the last visible item comes within the threshold of the list end
    LaunchedEffect(refreshKey, listState) {
        snapshotFlow {
            // Reports false while any load is running, when the server said there are no more
            // pages, or when the list is empty. This keeps the trigger from firing during a load
            // or before the first page exists.
            if (loading || loadingMore || !hasMore || favorites.isEmpty()) return@snapshotFlow false
            val layoutInfo = listState.layoutInfo
            // If nothing is laid out yet, lastOrNull yields null and the trigger stays false.
            layoutInfo.visibleItemsInfo.lastOrNull()?.index?.let { lastVisible ->
                lastVisible >= layoutInfo.totalItemsCount - loadMoreThreshold
            } ?: false
        }
            .distinctUntilChanged()
            .collect { shouldLoadMore ->
                if (shouldLoadMore && hasMore && !loadingMore) {
                    loadPage(nextOffset, append = true)
                }
            }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(text = "收藏的游戏") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.Rounded.Close, contentDescription = "关闭")
                    }
                }
            )
        },
        modifier = modifier.fillMaxSize()
    ) { padding ->
        when {
            // The branches are checked in order. The spinner wins over an error, and an error wins
            // over the empty message, so the empty text appears only after a successful load that
            // returned no items.
            loading -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) { CircularProgressIndicator() }
            }

            errorMessage != null -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = errorMessage ?: "加载失败",
                        color = MaterialTheme.colorScheme.error
                    )
                }
            }

            favorites.isEmpty() -> {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "暂无收藏游戏",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            else -> {
                LazyColumn(
                    state = listState,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .background(MaterialTheme.colorScheme.surfaceContainer),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The summary row appears only when the server reported a positive total. When
                    // it is present, it shifts every favorite's list index up by one.
                    if (total > 0) {
                        item(key = "favorite-summary") {
                            FavoriteSummary(total = total, loadedCount = favorites.size)
                        }
                    }
                    // Items are keyed by id, so LazyColumn keeps each card's state across inserts
                    // and removals. The dedupe on append keeps these keys unique.
                    items(
                        items = favorites,
                        key = { it.id }
                    ) { item ->
                        FavoriteGameCard(
                            game = item,
                            removing = removingId == item.id,
                            onClick = { onItemClick(item) },
                            onUnfavoriteClick = {
                                if (removingId != null) return@FavoriteGameCard
                                val gid = item.id.ifBlank { null } ?: return@FavoriteGameCard
                                removingId = item.id
                                scope.launch {
                                    // Only one removal runs at a time, because a second click is
                                    // ignored while removingId is set. Items without an id cannot
                                    // be unfavorited.
                                    repository.removeSoftwareFavorite(gid)
                                        .onSuccess {
                                            // Removes the card locally instead of refetching the
                                            // page.
                                            favorites = favorites.filterNot { it.id == item.id }
                                            // The removal shifts every later server row one place
                                            // earlier. Stepping back one keeps the next page from
                                            // skipping a game; for example, 20 becomes 19. Any
                                            // overlap this causes is dropped by the append dedupe.
                                            nextOffset = (nextOffset - 1).coerceAtLeast(0)
                                            total = (total - 1).coerceAtLeast(0)
                                            context.showSuccessToast("取消收藏成功")
                                        }
                                        .onFailure {
                                            showErrorToast(context, it, "取消收藏失败")
                                        }
                                    // Runs after both success and failure, so the card's button
                                    // comes back either way.
                                    removingId = null
                                }
                            }
                        )
                    }
                    // The footer shows a spinner during an append, or a hint while the server
                    // reports more pages.
                    if (loadingMore || hasMore) {
                        item(key = "favorite-loading-more") {
                            LoadingMoreFooter(loading = loadingMore)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FavoriteGameCard(
    game: SoftwareDisplayItem,
    removing: Boolean,
    onClick: () -> Unit,
    onUnfavoriteClick: () -> Unit,
) {
    val context = LocalContext.current
    // Disabling the card while its removal runs stops navigation to an item that may be about to
    // vanish.
    Card(
        onClick = onClick,
        enabled = !removing,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The tinted 72dp box doubles as the placeholder when there is no icon.
            Box(
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.TopStart
            ) {
                // An image request is made only for a non-null, non-blank URL. Otherwise the box
                // stays empty.
                game.iconUrl?.takeIf { it.isNotBlank() }?.let { iconUrl ->
                    AsyncImage(
                        model = ImageRequest.Builder(context)
                            .data(iconUrl)
                            .crossfade(true)
                            .build(),
                        contentDescription = game.name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }

            // weight(1f) lets the text column take whatever width is left after the icon and the
            // trailing button.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
            ) {
                Text(
                    text = game.name,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SoftwareBadgesRow(game.platformLabel, game.orientation)
                    // The category is appended after the badges with a separating dot.
                    Text(
                        text = " · ${game.category}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Text(
                    text = "${game.downloadCount} 次下载 · ${game.publishDate}",
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // While this card's removal is pending, a small spinner replaces the favorite button,
            // so it cannot be tapped again.
            if (removing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp)
                )
            } else {
                IconButton(onClick = onUnfavoriteClick) {
                    Icon(
                        imageVector = Icons.Rounded.Favorite,
                        contentDescription = "取消收藏",
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}

/** "共 N 个收藏，已加载 M 个" above the list. */
@Composable
private fun FavoriteSummary(total: Int, loadedCount: Int) {
    // loadedCount counts the items currently held in the list, which can be less than total until
    // every page has been appended.
    Text(
        text = "共 $total 个收藏，已加载 $loadedCount 个",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/** Spinner while the next page loads, otherwise a hint that more can be loaded by scrolling. */
@Composable
private fun LoadingMoreFooter(loading: Boolean) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // The loading flag comes straight from loadingMore in the screen above.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        } else {
            Text(
                text = "上滑加载更多",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
