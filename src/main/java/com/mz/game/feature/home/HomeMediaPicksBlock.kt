package com.mz.game.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.feature.comic.aggregation.ComicAggregationSource
import com.mz.game.feature.comic.aggregation.CopyMangaContentTab

/**
 * 首页媒体库：动漫、漫画、小说三组优选，每组一行横向封面，「更多」进入对应聚合源。
 */
@Composable
fun HomeMediaPicksBlock(
    state: HomeMediaPicksState,
    onMorePicksClick: (HomeMediaPickKind) -> Unit,
    onAnimePickClick: (DongmanVideoItem) -> Unit,
    onComicPickClick: (CopyMangaWorkItem) -> Unit,
    onNovelPickClick: (CopyMangaWorkItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PicksRow(HomeMediaPickKind.Anime, state.anime, state, onMorePicksClick) { onAnimePickClick(it.item) }
        PicksRow(HomeMediaPickKind.Comic, state.comics, state, onMorePicksClick) { onComicPickClick(it.item) }
        PicksRow(HomeMediaPickKind.Novel, state.novels, state, onMorePicksClick) { onNovelPickClick(it.item) }
    }
}

/** 「更多」进入的聚合源及拷贝漫画的内容页签（动漫没有页签）。 */
internal fun toAggregationTarget(kind: HomeMediaPickKind): Pair<ComicAggregationSource, CopyMangaContentTab?> =
    when (kind) {
        HomeMediaPickKind.Anime -> ComicAggregationSource.DONGMAN to null
        HomeMediaPickKind.Comic -> ComicAggregationSource.COPY_MANGA to CopyMangaContentTab.Comic
        HomeMediaPickKind.Novel -> ComicAggregationSource.COPY_MANGA to CopyMangaContentTab.Novel
    }

@Composable
private fun <T : HomeMediaPick> PicksRow(
    kind: HomeMediaPickKind,
    picks: List<T>,
    state: HomeMediaPicksState,
    onMorePicksClick: (HomeMediaPickKind) -> Unit,
    onPickClick: (T) -> Unit,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(kind.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = Color(kind.accent))
            Text(
                "  ${kind.sourceLabel}",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            TextButton(onClick = { onMorePicksClick(kind) }) { Text("更多") }
        }
        if (picks.isEmpty()) {
            Text(
                if (state.loading) "加载中…" else "暂无推荐",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(picks, key = { it.id }) { pick -> PickCard(pick, onClick = { onPickClick(pick) }) }
            }
        }
    }
}

@Composable
private fun PickCard(pick: HomeMediaPick, onClick: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surface) {
        Column(modifier = Modifier.width(96.dp)) {
            AsyncImage(
                model = pick.coverUrl,
                contentDescription = pick.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(width = 96.dp, height = 128.dp)
                    .clip(RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)),
            )
            Text(
                pick.title,
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (pick.subtitle.isNotBlank()) {
                Text(
                    pick.subtitle,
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
