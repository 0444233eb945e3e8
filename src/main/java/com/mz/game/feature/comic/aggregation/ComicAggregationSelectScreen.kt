/*
 * Builds the comic aggregation entry screen: a top bar, then one scrolling list with a card for
 * each aggregation source followed by a media picks block. The screen keeps no state of its own.
 * Picks content comes from the mediaPicks state passed in. Source taps, "more" taps and anime,
 * comic and novel pick taps all go back to the caller through the lambdas, so navigation is
 * decided outside this file.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.remote.dongman.DongmanVideoItem
import com.mz.game.feature.home.HomeMediaPickKind
import com.mz.game.feature.home.HomeMediaPicksBlock
import com.mz.game.feature.home.HomeMediaPicksState

@Composable
fun ComicAggregationSelectScreen(
    onSourceSelected: (ComicAggregationSource) -> Unit,
    mediaPicks: HomeMediaPicksState,
    onMediaMoreClick: (HomeMediaPickKind) -> Unit,
    onAnimeClick: (DongmanVideoItem) -> Unit,
    onComicClick: (CopyMangaWorkItem) -> Unit,
    onNovelClick: (CopyMangaWorkItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first in the chain, so its size and padding limits apply before
    // the full-size fill and the surfaceContainer background.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // onBack is null, so no back action is passed to the bar from this screen.
        AggregationSubTopBar(title = "漫画聚合", onBack = null, subtitle = "优选推荐")
        // Source cards and picks share one lazy list so they scroll together, and the 24dp bottom
        // padding keeps the last item off the list's bottom edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Each source opens through onSourceSelected.
            items(ComicAggregationSource.entries, key = { it.id }) { source ->
                SourceCard(source = source, onClick = { onSourceSelected(source) })
            }
            // The picks block is one item placed after all source cards, so it always renders
            // below them.
            item {
                HomeMediaPicksBlock(
                    state = mediaPicks,
                    onMorePicksClick = onMediaMoreClick,
                    onAnimePickClick = onAnimeClick,
                    onComicPickClick = onComicClick,
                    onNovelPickClick = onNovelClick,
                )
            }
        }
    }
}

/** 一个聚合源：名称与说明，点击进入。 */
@Composable
private fun SourceCard(source: ComicAggregationSource, onClick: () -> Unit) {
    // Passing onClick to Surface makes the whole card tappable. The outer padding keeps cards 16dp
    // from the sides and 12dp apart, from 6dp above and below each card.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(source.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(
                source.subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
