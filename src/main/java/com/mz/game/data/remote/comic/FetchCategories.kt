/*
 * Loads the comic category list by mapping both the "blocks" and "categories" arrays into DTOs,
 * with blocks first and nodes the mapper rejects dropped.
 */
package com.mz.game.data.remote.comic

import com.mz.game.data.remote.dto.ComicCategoryDto

suspend fun fetchCategoriesOnIo(): List<ComicCategoryDto> = with(ComicDirectClient) {
    val data = fetchComicJson("categories", emptyMap()).asJsonObject
    val blocks = data.getAsJsonArrayOrEmpty("blocks")
    val fromBlocks = data.getAsJsonArrayOrEmpty("categories")
    (blocks + fromBlocks).mapNotNull { mapCategoryNode(it.asJsonObject) }
}
