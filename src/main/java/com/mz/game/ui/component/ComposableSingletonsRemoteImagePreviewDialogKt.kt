/*
 * Provides one composable lambda that draws a white close icon with a spoken label.
 */
package com.mz.game.ui.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
internal object `ComposableSingletons$RemoteImagePreviewDialogKt` {
    /**
     * With no modifier, Icon falls back to its default 24dp size, and the non-null
     * contentDescription is announced by accessibility services.
     */
    @JvmField
    internal var lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
            tint = Color.White
        )
    }
}
