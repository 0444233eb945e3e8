/*
 * Shows the filled Material download icon with a label that screen readers announce.
 */
package com.mz.game.feature.review

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun DownloadIcon() {
    // No tint or modifier is passed, so the icon uses Icon's default colour and size.
    Icon(Icons.Filled.Download, contentDescription = "下载管理")
}
