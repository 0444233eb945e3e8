/*
 * Builds the per-index grid cell lambda for a list of downloaded works, where each cell reads its
 * directory and info pair by index.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * A click stores the pair in selected, and a long click stores it in pendingDelete.
 */
private fun (List<Pair<File, CopyLocalInfo>>).CopyDownloadedItemContent(
    selected: MutableState<Pair<File, CopyLocalInfo>?>,
    pendingDelete: MutableState<Pair<File, CopyLocalInfo>?>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val (workDir, info) = this@CopyDownloadedItemContent[index]
    CopyDownloadedGridItem(
        workDir = workDir,
        info = info,
        onClick = { selected.value = workDir to info },
        onLongClick = { pendingDelete.value = workDir to info }
    )
}
