/*
 * Renders one downloaded comic as a grid cell by looking up the pair at the given index and
 * passing its directory and info to ComicDownloadedCard, which reports open and delete clicks back
 * with the whole pair.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.mz.game.feature.comic.ComicDownloadedCard
import com.mz.game.feature.comic.ComicLocalInfo
import java.io.File

internal class JmDownloadListItemContent(
    private val items: List<Pair<File, ComicLocalInfo>>,
    private val onOpen: (Pair<File, ComicLocalInfo>) -> Unit,
    private val onDelete: (Pair<File, ComicLocalInfo>) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be below items.size, or List.get throws IndexOutOfBoundsException.
        val item = items[index]
        ComicDownloadedCard(
            dir = item.first,
            info = item.second,
            onOpen = {
                onOpen(item)
            },
            onDelete = {
                onDelete(item)
            }
        )
    }
}
