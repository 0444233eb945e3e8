/*
 * Provides one composable lambda that draws a primary-tinted, auto-mirrored chat icon that screen
 * readers skip.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:backing-property-naming", "ktlint:standard:property-naming")
internal object `ComposableSingletons$GameDiscussionEntryCardKt` {
    /**
     * Padding is applied before size, so the 20dp icon sits inside a 40dp footprint (10 + 20 + 10
     * on each axis).
     */
    @JvmField
    internal var lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Chat,
            contentDescription = null,
            modifier = Modifier
                .padding(10.dp)
                .size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
