/*
 * Stores comic and novel favorites through one CopyMangaFavoriteDao, kept apart by a kind string.
 * Each public toggle builds a CopyMangaFavoriteEntity from its own source type and passes it, with
 * pathWord and kind, to the private toggle. That toggle either deletes or upserts. The typed
 * toggles fix kind to "comic" or "novel", while the list-item toggle takes whatever kind it is
 * given. Reads filter by kind, so they must use the same string the write used.
 */
package com.mz.game.data.repository

import com.mz.game.data.local.dao.CopyMangaFavoriteDao
import com.mz.game.data.local.entity.CopyMangaFavoriteEntity
import com.mz.game.data.remote.copymanga.CopyMangaWorkDetail
import com.mz.game.data.remote.copymanga.CopyMangaWorkItem
import com.mz.game.data.remote.copymanga.CopyNovelWorkDetail
import kotlinx.coroutines.flow.Flow

/**
 * 拷贝漫画 漫画/小说收藏仓库。
 * 直接操作独立的 [CopyMangaFavoriteDao]。
 */
class CopyMangaFavoriteRepository(
    private val dao: CopyMangaFavoriteDao
) {
    /**
     * Kind is matched as given, so rows saved under a different string never show up in this Flow.
     */
    fun observeFavorites(kind: String): Flow<List<CopyMangaFavoriteEntity>> = dao.observeByKind(kind)

    fun observeIsFavorite(pathWord: String, kind: String): Flow<Boolean> =
        dao.observeIsFavorite(pathWord, kind)

    /**
     * Comic details supply their status string as the stored updatedAt.
     */
    suspend fun toggleComicFavorite(detail: CopyMangaWorkDetail, currentlyFavorite: Boolean) {
        toggle(
            pathWord = detail.pathWord,
            kind = "comic",
            currentlyFavorite = currentlyFavorite,
            entity = CopyMangaFavoriteEntity(
                pathWord = detail.pathWord,
                kind = "comic",
                title = detail.title,
                author = detail.author,
                coverUrl = detail.coverUrl,
                updatedAt = detail.status,
                savedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * Novel details provide no update text here, so updatedAt is stored empty. toWorkItem carries
     * that empty value back out.
     */
    suspend fun toggleNovelFavorite(detail: CopyNovelWorkDetail, currentlyFavorite: Boolean) {
        toggle(
            pathWord = detail.pathWord,
            kind = "novel",
            currentlyFavorite = currentlyFavorite,
            entity = CopyMangaFavoriteEntity(
                pathWord = detail.pathWord,
                kind = "novel",
                title = detail.title,
                author = detail.author,
                coverUrl = detail.coverUrl,
                updatedAt = "",
                savedAt = System.currentTimeMillis()
            )
        )
    }

    /** 从列表项直接收藏（无需再请求 detail）。kind = "comic" / "novel"。 */
    suspend fun toggleListItemFavorite(item: CopyMangaWorkItem, kind: String, currentlyFavorite: Boolean) {
        // Kind comes from the caller unchecked. A novel list item must pass "novel" to share rows
        // with toggleNovelFavorite.
        toggle(
            pathWord = item.pathWord,
            kind = kind,
            currentlyFavorite = currentlyFavorite,
            entity = CopyMangaFavoriteEntity(
                pathWord = item.pathWord,
                kind = kind,
                title = item.title,
                author = item.author,
                coverUrl = item.coverUrl,
                updatedAt = item.updatedAt,
                savedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * Rows are keyed by pathWord plus kind, so one pathWord can be favorited as both comic and
     * novel. Deleting one leaves the other. The flag is trusted as given, and an upsert overwrites
     * any existing row, including savedAt.
     */
    private suspend fun toggle(
        pathWord: String,
        kind: String,
        currentlyFavorite: Boolean,
        entity: CopyMangaFavoriteEntity
    ) {
        if (currentlyFavorite) dao.delete(pathWord, kind) else dao.upsert(entity)
    }
}
