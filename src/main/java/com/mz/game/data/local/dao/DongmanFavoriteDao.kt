/*
 * Manages video favourites keyed by videoId, with a newest-first live list and a live flag for
 * each video that re-emits whenever the table changes.
 */
package com.mz.game.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mz.game.data.local.entity.DongmanFavoriteEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DongmanFavoriteDao {
    @Query("SELECT * FROM dongman_favorites ORDER BY savedAt DESC")
    fun observeAll(): Flow<List<DongmanFavoriteEntity>>

    /**
     * EXISTS yields 0 or 1, so an absent video emits false, never null.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM dongman_favorites WHERE videoId = :videoId)")
    fun observeIsFavorite(videoId: Long): Flow<Boolean>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: DongmanFavoriteEntity)

    /**
     * Deleting an id that was never saved changes nothing.
     */
    @Query("DELETE FROM dongman_favorites WHERE videoId = :videoId")
    suspend fun delete(videoId: Long)
}
