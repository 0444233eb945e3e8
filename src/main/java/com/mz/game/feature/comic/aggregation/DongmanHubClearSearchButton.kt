/*
 * Shows a close icon that empties the search and reloads the list with no keyword, but only while
 * typed input or an applied keyword exists. The click handler is remembered against every captured
 * value, so it is rebuilt whenever any of them changes.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.mz.game.data.repository.DongmanRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 清除搜索 */
internal class DongmanHubClearSearchButton(
    private val state: DongmanHubState,
    private val appliedKeyword: String,
    private val scope: CoroutineScope,
    private val repository: DongmanRepository,
    private val context: Context,
    private val selectedChannelId: Int,
) {

    @Composable
    operator fun invoke() {
        // When both values are blank nothing is composed, so the button disappears.
        if (state.searchInput.isNotBlank() || appliedKeyword.isNotBlank()) {
            val onClick = remember(
                state,
                scope,
                appliedKeyword,
                repository,
                context,
                selectedChannelId,
            ) {
                {
                    state.clearSearch()
                    // clearSearch runs synchronously first; the reload then fetches the selected
                    // channel with an empty keyword and the loading state shown.
                    scope.launch {
                        dongmanHubReloadList(
                            state,
                            "",
                            repository,
                            context,
                            selectedChannelId,
                            useLoading = true,
                        )
                    }
                    // launch returns a Job, so ending with Unit makes the lambda fit IconButton's
                    // () -> Unit onClick.
                    Unit
                }
            }
            IconButton(onClick = onClick) {
                Icon(Icons.Outlined.Close, contentDescription = "清除")
            }
        }
    }
}
