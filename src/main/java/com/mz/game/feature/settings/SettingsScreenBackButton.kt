/*
 * Shows one icon button with a back arrow and passes its click straight to the caller's onBack,
 * keeping no state of its own.
 */
package com.mz.game.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * 设置页返回按钮：点击时调用 onBack。
 */
@Composable
internal fun SettingsScreenBackButton(
    onBack: () -> Unit
) {
    IconButton(onClick = onBack) {
        // The auto-mirrored arrow flips in right-to-left layouts, and the content description
        // gives screen readers a label.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回"
        )
    }
}
