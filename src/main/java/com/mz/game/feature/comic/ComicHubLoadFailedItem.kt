/*
 * Shows a one-line category load error with a retry button in the comic hub grid. Retry launches
 * reloadLoad in the supplied scope. reloadLoad sets isLoading, clears loadError and asks the
 * repository for categories. On success the state's category list is replaced; on failure
 * loadError gets the exception message or a fixed fallback text. isLoading is reset after either
 * branch.
 */
package com.mz.game.feature.comic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.repository.ComicRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ComicHubLoadFailedItem(
    private val scope: CoroutineScope,
    private val state: ComicHubState,
    private val repository: ComicRepository,
) {
    @Composable
    fun LazyGridItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "分类加载失败",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
            TextButton(onClick = { scope.launch { reloadLoad(repository) } }) { Text("重试") }
        }
    }

    private suspend fun reloadLoad(repository: ComicRepository) {
        state.isLoading.value = true
        state.loadError.value = null
        repository.getCategories()
            .onSuccess { categories ->
                state.loadError.value = null
                // Clearing first means a repeated retry replaces the categories rather than
                // duplicating them.
                state.categories.clear()
                state.categories.addAll(categories)
            }
            .onFailure {
                state.loadError.value = it.message ?: "加载分类失败"
            }
        state.isLoading.value = false
    }
}
