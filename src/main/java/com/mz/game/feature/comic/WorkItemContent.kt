/*
 * Draws the remote ComicWorkDto at the given index in a ComicWorkCard and binds the click to that
 * item.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mz.game.data.remote.dto.ComicWorkDto

private class WorkItemContent(
    private val items: List<ComicWorkDto>,
    private val onWorkClick: (ComicWorkDto) -> Unit,
) : LazyGridItemContent {
    @Composable
    override fun LazyGridItemScope.invoke(index: Int) {
        val dto = items[index]
        // Remembered per callback and item, so recomposition reuses the same click lambda until
        // either one changes.
        val onClick = remember(onWorkClick, dto) { { onWorkClick(dto) } }
        ComicWorkCard(dto = dto, onClick = onClick)
    }
}
