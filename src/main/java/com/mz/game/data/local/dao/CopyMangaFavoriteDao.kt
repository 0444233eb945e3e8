/*
 * Manages favourites split by a kind string, where one item is identified by its pathWord together
 * with its kind; the lists and membership checks are live Flows.
 */
package com.mz.game.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mz.game.data.local.entity.CopyMangaFavoriteEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CopyMangaFavoriteDao {
    @Query("SELECT * FROM copy_manga_favorites WHERE kind = :kind ORDER BY savedAt DESC")
    fun observeByKind(kind: String): Flow<List<CopyMangaFavoriteEntity>>

    @Query("SELECT EXISTS(SELECT 1 FROM copy_manga_favorites WHERE pathWord = :pathWord AND kind = :kind)")
    fun observeIsFavorite(pathWord: String, kind: String): Flow<Boolean>

    /**
     * A conflict on the entity's key replaces the old row, which refreshes savedAt and the item's
     * place in observeByKind.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: CopyMangaFavoriteEntity)

    @Query("DELETE FROM copy_manga_favorites WHERE pathWord = :pathWord AND kind = :kind")
    suspend fun delete(pathWord: String, kind: String)
}
