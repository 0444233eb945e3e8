/*
 * Renders the heading text for the local comics section of the grid; the scope parameter is not
 * read.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class LocalTitleItemContent(
    private val activeDownloads: List<ComicDownloadProgress>,
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // Top padding depends on whether any download is active: one or more active downloads give
        // 8 dp, and an empty list gives 0 dp.
        val modifier = Modifier.padding(
            top = if (activeDownloads.isNotEmpty()) {
                8.dp
            } else {
                0.dp
            },
        )
        Text(
            text = "本机漫画",
            modifier = modifier,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
