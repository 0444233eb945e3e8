/*
 * Manages comic favourites keyed by workId, giving a newest-first live list and a live membership
 * flag for each work.
 */
package com.mz.game.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mz.game.data.local.entity.ComicFavoriteEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ComicFavoriteDao {
    @Query("SELECT * FROM comic_favorites ORDER BY savedAt DESC")
    fun observeAll(): Flow<List<ComicFavoriteEntity>>

    @Query("SELECT EXISTS(SELECT 1 FROM comic_favorites WHERE workId = :workId)")
    fun observeIsFavorite(workId: Long): Flow<Boolean>

    /**
     * Saving a work that is already a favourite replaces its row, so a newer savedAt moves it to
     * the top of observeAll.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: ComicFavoriteEntity)

    @Query("DELETE FROM comic_favorites WHERE workId = :workId")
    suspend fun delete(workId: Long)
}
