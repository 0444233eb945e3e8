/*
 * A back button that runs the supplied callback when tapped, showing an auto-mirrored arrow so the
 * arrow flips in right-to-left layouts.
 */
package com.mz.game.feature.recommend

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** @see SoftwareCategoryBrowseScreen */
private class SoftwareCategoryBrowseBackButtonContent(
    private val onBackClick: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBackClick) {
            // With a null content description, accessibility services read no label for this icon.
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
