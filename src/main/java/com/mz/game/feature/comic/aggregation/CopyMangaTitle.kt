/*
 * Provides top-bar title composables: one shows the loaded work's title from a shared detail
 * state, and the other shows a reader chapter name.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.mz.game.data.remote.copymanga.CopyMangaWorkDetail

@Composable
internal fun CopyMangaTitle(detailState: MutableState<CopyMangaWorkDetail?>) {
    // Reading detailState.value here makes the title recompose once the detail loads; while it is
    // still null, the fixed fallback text is shown.
    val detail = detailState.value
    Text(
        text = detail?.title ?: "漫画详情",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** 阅读器顶栏标题：章节名，本地阅读时下方注明「本地」。 */
@Composable
internal fun CopyMangaReaderTitle(chapterTitle: String, fromLocal: Boolean) {
    Column {
        Text(text = chapterTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (fromLocal) {
            Text(text = "本地", style = MaterialTheme.typography.labelSmall)
        }
    }
}
