/*
 * Room access to a key-value cache of text payloads, which can be read by exact key and evicted by
 * exact key, by key prefix, or all at once.
 */
package com.mz.game.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mz.game.data.local.entity.ApiCacheEntity

@Dao
interface ApiCacheDao {
    /**
     * Writing a key that already exists replaces the whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(entity: ApiCacheEntity)

    @Query("SELECT * FROM api_cache WHERE cacheKey = :key")
    suspend fun get(key: String): ApiCacheEntity?

    @Query("DELETE FROM api_cache WHERE cacheKey LIKE :prefix || '%'")
    suspend fun deleteByPrefix(prefix: String)

    @Query("DELETE FROM api_cache WHERE cacheKey = :key")
    suspend fun delete(key: String)

    @Query("DELETE FROM api_cache")
    suspend fun clearAll()
}
