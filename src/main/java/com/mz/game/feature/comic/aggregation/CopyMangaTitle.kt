package com.mz.game.feature.comic.aggregation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.mz.game.data.remote.copymanga.CopyMangaWorkDetail

@Composable
internal fun CopyMangaTitle(detailState: MutableState<CopyMangaWorkDetail?>) {
    val detail = detailState.value
    // Shows a fixed fallback title while detail is null; long titles are cut to one ellipsized
    // line.
    Text(
        text = detail?.title ?: "漫画详情",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
