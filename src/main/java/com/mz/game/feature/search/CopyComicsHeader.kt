/*
 * Renders a grid section header titled 拷贝漫画 that shows the size of copyComics in the shared media
 * state.
 */
package com.mz.game.feature.search

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 拷贝漫画区说明行：标题“拷贝漫画”与条数。
 */
internal class CopyComicsHeader(
    private val media: MutableState<MediaSearchSections>
) {

    @Composable
    operator fun LazyGridItemScope.invoke() {
        // Reading media.value during composition recomposes the header when the state is replaced;
        // for example, 3 entries show "3 条".
        val sections = media.value
        SearchSectionHeader(
            title = "拷贝漫画",
            trailingText = "${sections.copyComics.size} 条"
        )
    }
}
