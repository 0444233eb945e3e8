package com.mz.game.feature.comic

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.ComicReadPageDto

/** Item body for the page list: draws one page, overlapping the previous one by 2dp. */
private class ComicReaderPageItemContent(
    private val items: List<ComicReadPageDto>,
    private val pagesState: MutableState<List<ComicReadPageDto>>,
    private val readIdState: MutableState<String?>,
    private val scrambleIdState: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val page = items[index]
        // Page numbers are 1-based, so index 4 shows as page 5. Reading the states here makes the
        // item recompose when they change. The first page gets no offset and later ones shift up
        // 2dp.
        ComicReaderPageImage(
            pageNum = index + 1,
            totalPages = pagesState.value.size,
            imageUrl = page.imageUrl,
            imageAlt = page.alt,
            readId = readIdState.value,
            scrambleId = scrambleIdState.value,
            modifier =
                Modifier.offset(y = (if (index > 0) (-2).dp else 0.dp)),
        )
    }
}
