/*
 * Fetches one chapter's reading payload and turns it into a ComicReadDto with numbered pages,
 * filling gaps from fallback values. Page numbers start at 1, and each page's alt is passed
 * through ComicImageAlt.resolve together with that page's URL.
 */
package com.mz.game.data.remote.comic

import com.mz.game.data.remote.dto.ComicReadDto
import com.mz.game.data.remote.dto.ComicReadPageDto

suspend fun fetchChapterReadOnIo(chapterId: Long): ComicReadDto = with(ComicDirectClient) {
    val data = fetchComicJson("comic_read", mapOf("id" to chapterId)).asJsonObject
    val images = data.getAsJsonArrayOrEmpty("images")
    val id = data.getLongOrDefault("id", chapterId)
    // An album_id of zero or below falls back to the albumId key.
    val albumId = data.getLongOrDefault("album_id").let { direct ->
        if (direct > 0L) direct else data.getLongOrDefault("albumId")
    }
    val scrambleId = data.getLongOrDefault("scramble_id")
    // When total_page is zero or below, the image count is used instead, so 12 images give 12
    // total pages.
    val totalPage = data.getIntOrDefault("total_page").let { if (it > 0) it else images.size() }

    val pages = images.mapIndexed { index, img ->
        val obj = img.asJsonObject
        val url = obj.getStringOrEmpty("image", "url")
        // A blank alt becomes the zero-based index, so the third image gets "2".
        val alt = obj.getStringOrEmpty("alt", "id").ifBlank { index.toString() }
        val altResolved = ComicImageAlt.resolve(url, alt)

        ComicReadPageDto(
            index = index + 1,
            imageUrl = url,
            alt = altResolved,
        )
    }

    ComicReadDto(
        chapterId = id,
        albumId = albumId,
        scrambleId = scrambleId,
        totalPages = totalPage,
        pages = pages,
    )
}
