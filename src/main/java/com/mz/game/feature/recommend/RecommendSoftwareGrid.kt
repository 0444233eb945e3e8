package com.mz.game.feature.recommend

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.ui.component.GamePreviewCard

/**
 * 推荐页软件网格：列数随宽度自适应。首屏加载中、无数据时的错误和空状态各占一整行；
 * 有数据时在末尾留页脚，正在加载下一页时显示转圈。
 */
@Composable
internal fun AdaptiveSoftwareGrid(
    loading: Boolean,
    listState: LazyGridState,
    games: List<SoftwareDisplayItem>,
    loadingMore: Boolean,
    hasMore: Boolean,
    emptyMessage: String,
    error: String?,
    onOpenGame: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(156.dp),
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        when {
            loading && games.isEmpty() -> item(key = "grid-loading", span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            error != null && games.isEmpty() -> item(key = "grid-error", span = { GridItemSpan(maxLineSpan) }) {
                GridMessage(error, MaterialTheme.colorScheme.error)
            }
            games.isEmpty() -> item(key = "grid-empty", span = { GridItemSpan(maxLineSpan) }) {
                GridMessage(emptyMessage, MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> {
                items(games, key = { it.id }) { game ->
                    GameVersionGridCard(card = game, onClick = onOpenGame)
                }
                if (loadingMore || hasMore) {
                    item(key = "load-more-footer", span = { GridItemSpan(maxLineSpan) }) {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            if (loadingMore) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun GridMessage(text: String, color: androidx.compose.ui.graphics.Color) {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp), contentAlignment = Alignment.Center) {
        Text(text = text, color = color, style = MaterialTheme.typography.bodyMedium)
    }
}

/** 网格里的软件卡片：铺满格宽，点击回传软件 id。 */
@Composable
internal fun GameVersionGridCard(
    card: SoftwareDisplayItem,
    onClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    GamePreviewCard(game = card, onClick = { onClick(card.id) }, modifier = modifier.fillMaxWidth())
}

/**
 * 筛选下拉：按钮显示 [shortLabel] 和当前选中项名称，展开后列出 [items]（id 到名称），
 * 菜单顶部以 [label] 作标题。找不到 [selectedId] 时按钮显示第一项。
 */
@Composable
internal fun RecommendCategoryFilterMenu(
    items: List<Pair<String?, String>>,
    selectedId: String?,
    onSelected: (String?) -> Unit,
    label: String,
    shortLabel: String,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    val selectedName = items.firstOrNull { it.first == selectedId }?.second ?: items.firstOrNull()?.second.orEmpty()
    Box(modifier) {
        Surface(
            onClick = { expanded = true },
            modifier = Modifier.height(38.dp),
            shape = RoundedCornerShape(10.dp),
            color = colors.surfaceContainerHigh,
        ) {
            Row(
                modifier = Modifier.padding(start = 10.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "$shortLabel·$selectedName",
                    style = MaterialTheme.typography.labelMedium,
                    color = colors.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(Icons.Default.ArrowDropDown, contentDescription = label, tint = colors.onSurfaceVariant)
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            Text(
                text = label,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurfaceVariant,
            )
            items.forEach { (id, name) ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        expanded = false
                        onSelected(id)
                    },
                    trailingIcon = if (id == selectedId) {
                        { Icon(Icons.Default.Check, contentDescription = null, tint = colors.primary) }
                    } else {
                        null
                    },
                )
            }
        }
    }
}
