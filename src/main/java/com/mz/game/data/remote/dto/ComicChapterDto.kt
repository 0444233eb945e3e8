/*
 * Chapter record: numeric id, integer sort key and a name.
 */
package com.mz.game.data.remote.dto

data class ComicChapterDto(
    val id: Long = 0,
    val sort: Int = 0,
    val name: String = ""
)
