/*
 * Provides one composable lambda that draws an upward arrow icon at 22dp with a spoken label.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
internal object `ComposableSingletons$ScrollToTopFabKt` {
    /**
     * No tint is passed, so the icon takes LocalContentColor from whatever container hosts it, and
     * Modifier.Companion behaves the same as Modifier.
     */
    @JvmField
    internal var lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.KeyboardArrowUp,
            contentDescription = "回到顶部",
            modifier = Modifier.Companion.size(22.dp)
        )
    }
}
