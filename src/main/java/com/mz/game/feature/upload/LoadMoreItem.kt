/*
 * Draws the footer row of a lazy list as a centered box. It shows a small spinner while
 * loadingMore is true and a load-more text button otherwise. Both pieces of state are shared with
 * the caller. The row only reads loadingMore and only bumps the trigger counter, so the caller
 * must watch the counter and set loadingMore itself.
 */
package com.mz.game.feature.upload

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ─────────────────────────────────────────────────────────────────────────────
// CloudFilePickerDialog
// ─────────────────────────────────────────────────────────────────────────────

/** 列表底部：加载中显示进度，否则显示“加载更多”按钮 */
internal class LoadMoreItem(
    private val loadingMore: MutableState<Boolean>,
    private val manualLoadMoreTrigger: MutableIntState
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            if (loadingMore.value) {
                CircularProgressIndicator(Modifier.size(22.dp))
            } else {
                // Each tap adds one to the counter rather than setting a flag, so every tap is a
                // new change. remember keeps the same lambda across recompositions.
                TextButton(onClick = remember { { manualLoadMoreTrigger.intValue++ } }) {
                    Text("加载更多")
                }
            }
        }
    }
}
