package com.mz.game.feature.comic

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.ComicReadPageDto

/** Item body for the page list: draws one page, overlapping the previous one by 2dp. */
private class ComicReaderPageItemContent(
    private val items: List<ComicReadPageDto>,
    private val pagesState: MutableState<List<ComicReadPageDto>>,
    private val readIdState: MutableState<Long>,
    private val scrambleIdState: MutableState<Long>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val page = items[index]
        // Page numbers are 1-based, so index 4 shows as page 5. Reading the states here makes the
        // item recompose when they change. Each page reports 2dp less height, so the next one is
        // laid 2dp up over the seam.
        ComicReaderPageImage(
            pageIndex = index + 1,
            totalPages = pagesState.value.size,
            imageUrl = page.imageUrl,
            contentDescription = page.alt,
            chapterId = readIdState.value,
            scrambleId = scrambleIdState.value,
            modifier = Modifier.layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                layout(placeable.width, (placeable.height - 2.dp.roundToPx()).coerceAtLeast(0)) { placeable.place(0, 0) }
            },
        )
    }
}
