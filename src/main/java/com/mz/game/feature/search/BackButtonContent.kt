/*
 * Draws an IconButton whose click runs the supplied onBackClick and whose content comes from
 * SearchBackIcon.
 */
package com.mz.game.feature.search

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * 顶栏的返回键内容：点击时调用 onBackClick。
 */
internal class BackButtonContent(
    private val onBackClick: () -> Unit
) {

    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBackClick
        ) {
            SearchBackIcon()()
        }
    }
}
