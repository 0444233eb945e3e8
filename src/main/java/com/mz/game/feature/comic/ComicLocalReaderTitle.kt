/*
 * Returns composable content that shows the title on a single line and cuts off overflow with an
 * ellipsis.
 */
package com.mz.game.feature.comic

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal fun ComicLocalReaderTitle(
    title: String,
): @Composable () -> Unit = {
    Text(
        text = title,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
