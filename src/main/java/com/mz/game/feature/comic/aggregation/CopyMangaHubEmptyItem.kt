/*
 * Draws the inline message shown when the grid has no works to list.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class CopyMangaHubEmptyItem(
    private val appliedKeyword: String
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        // A blank keyword, meaning empty or whitespace only, gets the "no content" title, and any
        // other keyword gets the "nothing found" title.
        CopyMangaInlineMessage(
            title = if (appliedKeyword.isBlank()) "暂无内容" else "未找到相关内容",
            message = "试试更换关键词或切换漫画/小说"
        )
    }
}
