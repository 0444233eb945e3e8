/*
 * Keeps comic favorites in local storage through ComicFavoriteDao and exposes the full list and a
 * per-work flag as Flows. Both toggle overloads trust the caller's currentlyFavorite flag instead
 * of reading the DAO. If it is true they delete by work id; otherwise they map their DTO with the
 * private extensions below and upsert it, stamping savedAt with the current time.
 */
package com.mz.game.data.repository

import com.mz.game.data.local.dao.ComicFavoriteDao
import com.mz.game.data.local.entity.ComicFavoriteEntity
import com.mz.game.data.remote.dto.ComicWorkDetailDto
import com.mz.game.data.remote.dto.ComicWorkDto
import kotlinx.coroutines.flow.Flow

class ComicFavoriteRepository(
    private val dao: ComicFavoriteDao
) {
    fun observeFavorites(): Flow<List<ComicFavoriteEntity>> = dao.observeAll()

    fun observeIsFavorite(workId: Long): Flow<Boolean> = dao.observeIsFavorite(workId)

    suspend fun toggleFavorite(work: ComicWorkDetailDto, currentlyFavorite: Boolean) {
        if (currentlyFavorite) {
            dao.delete(work.id)
        } else {
            dao.upsert(work.toFavoriteEntity())
        }
    }

    suspend fun toggleFavorite(work: ComicWorkDto, currentlyFavorite: Boolean) {
        if (currentlyFavorite) {
            dao.delete(work.id)
        } else {
            dao.upsert(work.toFavoriteEntity())
        }
    }
}

/**
 * Detail DTOs hold author and tags as nullable lists. Authors are joined with " / ", so ["A", "B"]
 * becomes "A / B". The first tag becomes categoryTitle. A null author list or a null or empty tag
 * list gives an empty string.
 */
private fun ComicWorkDetailDto.toFavoriteEntity(): ComicFavoriteEntity {
    return ComicFavoriteEntity(
        workId = id,
        title = title,
        author = author?.joinToString(" / ").orEmpty(),
        coverUrl = coverUrl,
        categoryTitle = tags?.firstOrNull().orEmpty(),
        updatedAt = updatedAt,
        savedAt = System.currentTimeMillis()
    )
}

/**
 * List DTOs already carry author and categoryTitle as single fields, so they are copied unchanged.
 */
private fun ComicWorkDto.toFavoriteEntity(): ComicFavoriteEntity {
    return ComicFavoriteEntity(
        workId = id,
        title = title,
        author = author,
        coverUrl = coverUrl,
        categoryTitle = categoryTitle,
        updatedAt = updatedAt,
        savedAt = System.currentTimeMillis()
    )
}
