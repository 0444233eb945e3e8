@file:JvmName("CopyMangaFavoriteRepositoryKt")

package com.mz.game.data.repository

import com.mz.game.data.local.entity.CopyMangaFavoriteEntity
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem

/**
 * Reverses the list-item mapping. kind and savedAt are dropped, so the caller must track the
 * kind.
 */
fun CopyMangaFavoriteEntity.toWorkItem(): CopyMangaWorkItem = CopyMangaWorkItem(
    pathWord = pathWord,
    title = title,
    coverUrl = coverUrl,
    author = author,
    updatedAt = updatedAt
)
