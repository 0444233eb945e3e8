/*
 * Renders one downloaded entry of a lazy grid by index, looking up its directory and info pair and
 * forwarding open and delete clicks to the supplied callbacks.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.io.File

internal class CopyDownloadListItem(
    private val items: List<Pair<File, CopyLocalInfo>>,
    private val onOpen: (Pair<File, CopyLocalInfo>) -> Unit,
    private val onDelete: (Pair<File, CopyLocalInfo>) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val pair = items[index]
        val (dir, info) = pair
        // Remembered on the callback and pair, so each click lambda keeps its identity across
        // recompositions until the entry or callback changes.
        val onOpenClick = remember(onOpen, dir, info) { { onOpen(dir to info) } }
        val onDeleteClick = remember(onDelete, dir, info) { { onDelete(dir to info) } }
        CopyDownloadedGridItem(
            dir = dir,
            info = info,
            onOpen = onOpenClick,
            onDelete = onDeleteClick,
        )
    }
}
