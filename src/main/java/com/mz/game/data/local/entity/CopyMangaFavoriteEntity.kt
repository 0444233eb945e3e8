package com.mz.game.data.local.entity

import androidx.room.Entity

/**
 * Keyed by pathWord and kind, so a comic and a novel may share one pathWord.
 */
@Entity(tableName = "copy_manga_favorites", primaryKeys = ["pathWord", "kind"])
data class CopyMangaFavoriteEntity(
    val pathWord: String,
    val kind: String, // "comic" | "novel"
    val title: String,
    val author: String,
    val coverUrl: String,
    val updatedAt: String = "",
    val savedAt: Long,
) {
    /**
     * The allowed values stored in kind.
     */
    companion object {
        const val KIND_COMIC = "comic"
        const val KIND_NOVEL = "novel"
    }
}
