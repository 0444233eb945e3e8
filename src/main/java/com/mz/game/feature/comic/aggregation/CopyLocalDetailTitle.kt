/*
 * Shows info.title as a single line, cutting off long titles with an ellipsis instead of wrapping.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

@Composable
internal fun CopyLocalDetailTitle(info: CopyLocalInfo) {
    Text(
        text = info.title,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
