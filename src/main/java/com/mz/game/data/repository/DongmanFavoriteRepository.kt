/*
 * Keeps favorite videos in local storage through DongmanFavoriteDao, keyed by video id, and
 * exposes the list and a per-id flag as Flows. Each toggle overload accepts either a full detail
 * or a list item. It deletes by id when the caller says the video is already a favorite. Otherwise
 * it upserts a new DongmanFavoriteEntity timestamped with the current time.
 */
package com.mz.game.data.repository

import com.mz.game.data.local.dao.DongmanFavoriteDao
import com.mz.game.data.local.entity.DongmanFavoriteEntity
import com.mz.game.data.remote.dongman.DongmanVideoDetail
import com.mz.game.data.remote.dongman.DongmanVideoItem
import kotlinx.coroutines.flow.Flow

class DongmanFavoriteRepository(
    private val dao: DongmanFavoriteDao
) {
    fun observeFavorites(): Flow<List<DongmanFavoriteEntity>> = dao.observeAll()

    fun observeIsFavorite(videoId: Long): Flow<Boolean> = dao.observeIsFavorite(videoId)

    /**
     * A detail supplies no cid here, so the entity stores 0. toVideoItem later returns that 0 as
     * the item's cid.
     */
    suspend fun toggleFavorite(detail: DongmanVideoDetail, currentlyFavorite: Boolean) {
        if (currentlyFavorite) {
            dao.delete(detail.id)
        } else {
            dao.upsert(
                DongmanFavoriteEntity(
                    videoId = detail.id,
                    name = detail.name,
                    pic = detail.pic,
                    year = detail.year,
                    type = detail.type,
                    continu = detail.continu,
                    cid = 0,
                    savedAt = System.currentTimeMillis()
                )
            )
        }
    }

    suspend fun toggleFavorite(item: DongmanVideoItem, currentlyFavorite: Boolean) {
        if (currentlyFavorite) {
            dao.delete(item.id)
        } else {
            dao.upsert(
                DongmanFavoriteEntity(
                    videoId = item.id,
                    name = item.name,
                    pic = item.pic,
                    year = item.year,
                    type = item.type,
                    continu = item.continu,
                    cid = item.cid,
                    savedAt = System.currentTimeMillis()
                )
            )
        }
    }
}
