/*
 * Returns composable content for an icon button that shows a back arrow and calls onBackClick when
 * pressed.
 */
package com.mz.game.feature.comic

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal fun ComicLocalReaderBackButton(
    onBackClick: () -> Unit,
): @Composable () -> Unit = {
    IconButton(onClick = onBackClick) {
        ArrowBack()
    }
}
