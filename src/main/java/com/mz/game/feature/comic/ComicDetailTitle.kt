/*
 * Renders the comic detail top-bar title from shared work state, with a fixed placeholder shown
 * while the work is still null.
 */
package com.mz.game.feature.comic

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

import com.mz.game.data.remote.dto.ComicWorkDetailDto

class ComicDetailTitle(
    private val work: MutableState<ComicWorkDetailDto?>
) {
    @Composable
    operator fun invoke() {
        // Reading work.value inside the composable makes this text recompose once the detail is
        // set, and the one-line ellipsis keeps long titles from wrapping.
        val title = work.value?.title ?: "作品详情"
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
