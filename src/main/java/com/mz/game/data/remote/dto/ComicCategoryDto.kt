/*
 * Category node that nests child categories of the same type recursively.
 */
package com.mz.game.data.remote.dto

data class ComicCategoryDto(
    val id: String = "",
    val title: String = "",
    val slug: String = "",
    val children: List<ComicCategoryDto>? = null
)
