/*
 * Gives null for ids of zero or below; for example, 123 becomes "jm123" and the label "id：jm123".
 */
package com.mz.game.feature.comic

/** 展示用本子号，格式为 `jm{albumId}`。 */
object ComicAlbumIdFormat {
    fun format(albumId: Long): String? =
        if (albumId > 0) "jm$albumId" else null

    fun displayLabel(albumId: Long): String? =
        format(albumId)?.let { "id：$it" }
}
