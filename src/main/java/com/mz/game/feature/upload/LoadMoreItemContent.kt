/*
 * Footer slot for a lazy list. It shows a small spinner while loadingMore is true, and otherwise a
 * "加载更多" text button. The button does not load anything itself. It only increments
 * manualLoadMoreTrigger, so every tap yields a new counter value that whoever observes the counter
 * can react to.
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

internal class LoadMoreItemContent(
    private val loadingMore: MutableState<Boolean>,
    private val manualLoadMoreTrigger: MutableIntState,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // A full-width, centered box with vertical padding keeps the spinner and the button in the
        // same spot, so the footer does not shift when it switches.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Reading loadingMore.value during composition subscribes to it, so flipping the flag
            // recomposes the footer.
            if (loadingMore.value) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp))
            } else {
                // remember without keys is enough because the lambda captures the state holder,
                // not its value. Each tap adds one, for example 3 becomes 4.
                TextButton(
                    onClick = remember<() -> Unit> { { manualLoadMoreTrigger.intValue++ } },
                    content = { Text(text = "加载更多") },
                )
            }
        }
    }
}
