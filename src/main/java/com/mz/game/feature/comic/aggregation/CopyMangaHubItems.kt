package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.local.entity.CopyMangaFavoriteEntity
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.repository.toWorkItem

/** 搜索框：回车提交关键词，清除时回到列表，右侧切换收藏。 */
@Composable
internal fun SearchItemContent(state: CopyMangaHubState, selectedTab: CopyMangaContentTab) {
    CopyMangaSearchRow(
        value = state.searchInput,
        placeholder = if (selectedTab == CopyMangaContentTab.Comic) "搜索漫画" else "搜索小说",
        onValueChange = { state.searchInput = it },
        onSearch = { state.applySearch(state.searchInput) },
        onClear = { state.clearSearch() },
        showFavorites = state.showFavorites,
        onToggleFavorites = { state.showFavorites = !state.showFavorites },
    )
}

/** 漫画 / 小说切换；切换后分类与列表状态按新页签重新加载。 */
@Composable
internal fun TabsItemContent(selectedTab: CopyMangaContentTab, state: CopyMangaHubState) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CopyMangaContentTab.entries.forEach { tab ->
            FilterChip(
                selected = tab == selectedTab,
                onClick = {
                    if (tab != state.selectedTab) {
                        state.selectedTab = tab
                        state.resetForTabChange()
                    }
                },
                label = { Text(tab.label) },
            )
        }
    }
}

/** 题材横向列表；「全部」的 pathWord 为空。 */
@Composable
internal fun CategoriesItemContent(state: CopyMangaHubState, selectedCategoryPathWord: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        state.categories.forEach { category ->
            FilterChip(
                selected = category.pathWord == selectedCategoryPathWord,
                onClick = { state.selectedCategoryPathWord = category.pathWord },
                label = { Text(category.title, style = MaterialTheme.typography.labelSmall) },
            )
        }
    }
}

@Composable
internal fun FavoriteEmptyContent() {
    CopyMangaInlineMessage(title = "暂无收藏", message = "在详情页点「加入收藏」后会显示在这里")
}

/** 收藏列表里的一项，按当前页签打开漫画或小说。 */
@Composable
internal fun FavoriteItemContent(
    favorite: CopyMangaFavoriteEntity,
    selectedTab: CopyMangaContentTab,
    onComicClick: (CopyMangaWorkItem) -> Unit,
    onNovelClick: (CopyMangaWorkItem) -> Unit,
) {
    val item = favorite.toWorkItem()
    CopyMangaWorkCard(item = item, onClick = CopyMangaWorkClickAction2(selectedTab, onComicClick, item, onNovelClick))
}

/** 列表里的一项，按当前页签打开漫画或小说。 */
@Composable
internal fun WorkItemContent(
    item: CopyMangaWorkItem,
    selectedTab: CopyMangaContentTab,
    onComicClick: (CopyMangaWorkItem) -> Unit,
    onNovelClick: (CopyMangaWorkItem) -> Unit,
) {
    CopyMangaWorkCard(item = item, onClick = CopyMangaWorkClickAction(selectedTab, onComicClick, item, onNovelClick))
}

@Composable
internal fun RefreshingHint() {
    Text(
        text = "正在刷新…",
        modifier = Modifier.padding(vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
internal fun LoadMoreHint() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Text(
            text = "加载更多…",
            modifier = Modifier.padding(start = 8.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
internal fun CoverLoadingContent() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    }
}

@Composable
internal fun SearchLeadingIcon() {
    Icon(Icons.Outlined.Search, contentDescription = null, modifier = Modifier.size(18.dp))
}

@Composable
internal fun ClearIcon() {
    Icon(Icons.Filled.Close, contentDescription = "清除", modifier = Modifier.size(16.dp))
}

@Composable
internal fun InlineActionLabel() {
    Text("重试")
}
