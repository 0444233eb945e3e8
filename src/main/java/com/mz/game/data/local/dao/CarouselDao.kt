/*
 * Stores the carousel list and exposes it either as a live Flow or as a one-off snapshot, both
 * sorted the same way.
 */
package com.mz.game.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.mz.game.data.local.entity.CarouselItemEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CarouselDao {
    @Query("SELECT * FROM carousel_items ORDER BY sortOrder ASC, id ASC")
    fun observeAll(): Flow<List<CarouselItemEntity>>

    @Query("SELECT * FROM carousel_items ORDER BY sortOrder ASC, id ASC")
    suspend fun getAllSnapshot(): List<CarouselItemEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<CarouselItemEntity>)

    @Query("DELETE FROM carousel_items")
    suspend fun deleteAll()

    /**
     * The delete and the insert run in one transaction, so a failed insert rolls back the delete;
     * an empty list just leaves the table empty.
     */
    @Transaction
    suspend fun replaceAll(items: List<CarouselItemEntity>) {
        deleteAll()
        if (items.isNotEmpty()) {
            insertAll(items)
        }
    }
}
