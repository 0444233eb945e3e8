/*
 * Shows a back-arrow icon button in the top bar. The button does no navigation itself; tapping it
 * only calls the supplied callback.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun CopyNovelBackButton(onBackClick: () -> Unit) {
    IconButton(onClick = onBackClick) {
        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
    }
}
