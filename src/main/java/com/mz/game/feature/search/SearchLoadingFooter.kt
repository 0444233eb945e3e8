/*
 * Draws the footer under the search grid: a spinner while more results are loading, a button that
 * asks for another page, or a notice that everything has loaded. The loading and has-more flags
 * are only read here. The trigger counter is only written here, so this footer starts no load
 * itself and just signals a request through that shared counter.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchLoadingFooter(
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val manualLoadMoreTrigger: MutableIntState,
) : LazyGridItemContent {
    @Composable
    override fun invoke(p1: LazyGridItemScope) {
        // Both flags are read in the composition, so a change to either one redraws the footer.
        val loadingMore = this.loadingMore.value
        val hasMore = this.hasMore.value
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Loading is checked before hasMore, so the button stays hidden while a load runs and
            // cannot be pressed again in the meantime. When neither flag is set, the end notice is
            // shown.
            when {
                loadingMore -> CircularProgressIndicator()
                // Each press raises the counter by one, for example from 3 to 4, so every press
                // gives a new value.
                hasMore ->
                    TextButton(
                        onClick = {
                            manualLoadMoreTrigger.intValue = manualLoadMoreTrigger.intValue + 1
                        },
                    ) {
                        Text("加载更多")
                    }

                else ->
                    Text(
                        text = "软件已全部加载",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
            }
        }
    }
}
