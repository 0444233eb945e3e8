/*
 * Builds a lazy-list item that shows a video's content text in the surface-variant color with
 * body-medium typography.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mz.game.data.remote.dongman.DongmanVideoDetail

/**
 * Returns a lambda instead of emitting UI directly, so it runs inside a LazyItemScope; the text is
 * padded 20dp horizontally and 14dp vertically.
 */
internal fun DongmanContentItem(
    detail: DongmanVideoDetail,
): @Composable LazyItemScope.() -> Unit = {
    val content = detail.content
    Text(
        text = content,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
