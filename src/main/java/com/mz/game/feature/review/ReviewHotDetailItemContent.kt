/*
 * Exposes a lazy-list item lambda for the hot post detail gallery. For a given index, it draws
 * that entry as a 140dp square image, cropped and with 12dp rounded corners, which Coil loads
 * asynchronously.
 */
package com.mz.game.feature.review

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Every entry must be a String URL, because a null or any other type makes the cast in the lambda
 * throw.
 */
class ReviewHotDetailItemContent(
    private val items: List<Any?>,
) {
    // Renders one image of the hot post detail gallery by its index in the list.
    val content: @Composable LazyItemScope.(index: Int) -> Unit = { index ->
        val url: String = items[index] as String
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.size(140.dp).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop,
        )
    }
}
