package com.mz.game.feature.comic.aggregation

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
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
        // The item goes to Coil unchanged as its data, so it can be any model type Coil accepts.
        val item = items[i]
        val request = ImageRequest.Builder(context)
            .data(item)
            .crossfade(true)
            .build()
        // 后续页面上移 2dp，消除图片之间的缝隙
        val imageModifier = Modifier
            .fillMaxWidth()
            .offset(y = if (i == 0) 0.dp else (-2).dp)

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
