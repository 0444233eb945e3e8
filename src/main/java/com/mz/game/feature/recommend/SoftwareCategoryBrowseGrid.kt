package com.mz.game.feature.recommend

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.mz.game.domain.model.SoftwareDisplayItem

import kotlinx.coroutines.launch

/** 首屏加载占位：两列灰色卡片骨架。 */
@Composable
internal fun GameListSkeletonGrid() {
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        userScrollEnabled = false,
    ) {
        items(6) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.78f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerHighest),
            )
        }
    }
}

/**
 * 分类浏览网格：顶部两行筛选（平台、分类），下面是软件卡片，正在加载下一页时末尾转圈。
 * 列表滚过几屏后右下角出现回到顶部按钮。[listKey] 是页面的缓存 key（"平台名:分类"），
 * 换 key 即换一份网格；当前平台从 key 的前缀读出。平台行的「全部」显示为 [primaryPlatformTabLabel]。
 */
@Composable
internal fun GameGridWithPrefetchFab(
    games: List<SoftwareDisplayItem>,
    listKey: String,
    onGameClick: (String) -> Unit,
    gridState: LazyGridState,
    loadingMore: Boolean,
    categoryTabs: List<Pair<String?, String>>,
    selectedCategoryId: String?,
    onSelectCategory: (String?) -> Unit,
    primaryPlatformTabLabel: String,
    onClickPlatform: (RecommendPlatformFilter) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val selectedPlatform = RecommendPlatformFilter.entries.firstOrNull { listKey.startsWith("${it.name}:") }
    val showFab by remember(gridState) { derivedStateOf { gridState.firstVisibleItemIndex > 6 } }
    Box(Modifier.fillMaxSize()) {
        key(listKey) {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item(key = "platform-tabs", span = { GridItemSpan(maxLineSpan) }) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        RecommendPlatformFilter.entries.forEach { platform ->
                            FilterChip(
                                selected = platform == selectedPlatform,
                                onClick = { onClickPlatform(platform) },
                                label = {
                                    Text(if (platform == RecommendPlatformFilter.ALL) primaryPlatformTabLabel else platform.label)
                                },
                            )
                        }
                    }
                }
                item(key = "category-tabs", span = { GridItemSpan(maxLineSpan) }) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(categoryTabs, key = { it.first ?: "__all__" }) { (id, name) ->
                            FilterChip(
                                selected = id == selectedCategoryId,
                                onClick = { onSelectCategory(id) },
                                label = { Text(name) },
                            )
                        }
                    }
                }
                if (games.isEmpty()) {
                    item(key = "empty", span = { GridItemSpan(maxLineSpan) }) {
                        Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
                            Text("暂无已审核通过的软件", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                items(games, key = { it.id }) { game ->
                    GameVersionGridCard(card = game, onClick = onGameClick)
                }
                if (loadingMore) {
                    item(key = "load-more-footer", span = { GridItemSpan(maxLineSpan) }) {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                    }
                }
            }
        }
        if (showFab) {
            FloatingActionButton(
                onClick = { scope.launch { gridState.animateScrollToItem(0) } },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            ) {
                Icon(Icons.Default.KeyboardArrowUp, contentDescription = "回到顶部")
            }
        }
    }
}
