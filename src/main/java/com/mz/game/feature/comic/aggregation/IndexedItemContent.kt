/*
 * Renders one reader page as a full-width image loaded with Coil from the captured items and
 * context, called once per index inside a LazyColumn item scope.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.dp

import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest

// LazyColumn列表项内容（AsyncImage），捕获 items 和 context
class IndexedItemContent(
    private val items: List<Any>,
    private val context: Context,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        // Any model Coil accepts can be an item; an index outside items throws.
        val item = items[i]
        // A fresh request is built on each recomposition, and crossfade fades from the loading
        // slot to the loaded image.
        val request = ImageRequest.Builder(context)
            .data(item)
            .crossfade(true)
            .build()
        // 每页少报 2dp 高度，下一页因此上移 2dp 盖住缝隙（每道缝都重叠，偏移不累积）
        val imageModifier = Modifier
            .fillMaxWidth()
            .layout { measurable, constraints ->
                val placeable = measurable.measure(constraints)
                // With density 2, 2.dp is 4px, so a 1200px page reports 1196px; coerceAtLeast(0)
                // keeps a 0–3px placeholder from reporting a negative height.
                layout(placeable.width, (placeable.height - 2.dp.roundToPx()).coerceAtLeast(0)) { placeable.place(0, 0) }
            }

        // FillWidth scales each image to the column width and keeps its aspect ratio, so the item
        // height follows the image.
        SubcomposeAsyncImage(
            model = request,
            contentDescription = null,
            modifier = imageModifier,
            loading = ComposableSingletonsCopyMangaReaderScreenKt.lambda_2,
            success = ComposableSingletonsCopyMangaReaderScreenKt.lambda_3,
            error = ComposableSingletonsCopyMangaReaderScreenKt.lambda_4,
            contentScale = ContentScale.FillWidth,
        )
    }
}
