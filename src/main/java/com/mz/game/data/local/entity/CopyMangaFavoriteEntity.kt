package com.mz.game.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by pathWord alone, so a comic and a novel cannot share one pathWord.
 */
@Entity(tableName = "copymanga_favorites")
data class CopyMangaFavoriteEntity(
    @PrimaryKey val pathWord: String,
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
