/*
 * Wraps a back-arrow icon button as a callable composable, and each tap calls the supplied
 * onBackClick lambda.
 */
package com.mz.game.feature.comic

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class ComicDetailBackButton(
    private val onBackClick: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBackClick) {
            // The string is the button's accessibility label.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
        }
    }
}
