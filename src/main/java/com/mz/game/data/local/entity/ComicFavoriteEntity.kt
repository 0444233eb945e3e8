/*
 * A saved comic; the numeric savedAt drives the newest-first order in ComicFavoriteDao, while
 * updatedAt is kept only as text.
 */
package com.mz.game.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "comic_favorites")
data class ComicFavoriteEntity(
    @PrimaryKey val workId: Long,
    val title: String,
    val author: String,
    val coverUrl: String,
    val categoryTitle: String,
    val updatedAt: String,
    val savedAt: Long
)
