/*
 * Draws a grid item with an error-colored label and a retry button. Clicking the button starts a
 * coroutine in the held scope that calls loadCategories with the shared hub state and the
 * repository.
 */
package com.mz.game.feature.comic.aggregation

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

import com.mz.game.data.repository.CopyMangaRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CopyMangaHubRetryItem(
    private val scope: CoroutineScope,
    private val state: CopyMangaHubState,
    private val repository: CopyMangaRepository,
) {
    @Composable
    operator fun LazyGridItemScope.invoke() {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 2.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "分类加载失败",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
            )
            TextButton(
                onClick = {
                    scope.launch {
                        // Forces a fresh category load.
                        loadCategories(state, repository, true)
                    }
                },
                content = { Text("重试") },
            )
        }
    }
}
