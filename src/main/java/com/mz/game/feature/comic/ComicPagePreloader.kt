/*
 * Warms the image loader with the first pages of the current list, using the current read and
 * scramble ids, so they are ready before display.
 */
package com.mz.game.feature.comic

import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.ComicReadPageDto

suspend fun preloadFirstPages(
    pagesState: MutableState<List<ComicReadPageDto>>,
    readIdState: MutableState<Long>,
    scrambleIdState: MutableState<Long>,
) {
    // Warm up the first pages, skipping GIFs.
    for (dto in pagesState.value.take(3)) {
        // take(3) returns the whole list when it has fewer than three pages, and an empty list
        // loads nothing.
        if (!ComicImageFormat.isGifUrl(dto.imageUrl)) {
            ComicPageImageLoader.load(
                imageUrl = dto.imageUrl,
                readId = readIdState.value,
                scrambleId = scrambleIdState.value,
                alt = dto.alt,
            )
        }
    }
}
