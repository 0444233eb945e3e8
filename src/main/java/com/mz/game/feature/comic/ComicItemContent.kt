/*
 * Renders the downloaded-comic card at a grid index. Its select and delete callbacks write that
 * item's file and info pair into the shared selected or pendingDelete state, which the caller owns
 * and observes.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

class ComicItemContent(
    private val items: List<Pair<File, ComicLocalInfo>>,
    private val selected: MutableState<Pair<File, ComicLocalInfo>?>,
    private val pendingDelete: MutableState<Pair<File, ComicLocalInfo>?>,
) {

    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The index must be within items, or the list lookup throws.
        val state = items[index]
        val file = state.component1()
        val info = state.component2()
        val onSelect = remember(file, info) {
            {
                selected.value = Pair(file, info)
            }
        }
        val onDelete = remember(file, info) {
            {
                pendingDelete.value = Pair(file, info)
            }
        }
        ComicDownloadedCard(
            file,
            info,
            onSelect,
            onDelete,
        )
    }
}
