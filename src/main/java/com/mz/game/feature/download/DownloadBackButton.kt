/*
 * Back-arrow icon button packaged as a composable lambda object, so it fits any @Composable () ->
 * Unit slot; clicks go straight to onBackClick.
 */
package com.mz.game.feature.download

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class DownloadBackButton(
    private val onBackClick: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The AutoMirrored icon is drawn flipped in right-to-left layouts, so the arrow still
        // points back there.
        IconButton(
            onClick = onBackClick,
            content = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                )
            },
        )
    }
}
