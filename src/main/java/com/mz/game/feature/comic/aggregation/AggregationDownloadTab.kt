package com.mz.game.feature.comic.aggregation

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 「已下载」的三个页签，顺序即页签顺序。 */
enum class AggregationDownloadTab(val title: String) {
    JmComic("禁漫"),
    CopyComic("拷贝漫画"),
    CopyNovel("拷贝小说"),
}

/** 「已下载」页签行的各个页签。 */
@Composable
internal fun AggregationDownloadTabs(selectedIndex: Int, onSelect: (Int) -> Unit) {
    AggregationDownloadTab.entries.forEachIndexed { index, tab ->
        Tab(
            selected = index == selectedIndex,
            onClick = { onSelect(index) },
            text = { Text(tab.title) },
        )
    }
}
