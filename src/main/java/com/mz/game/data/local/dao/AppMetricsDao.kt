/*
 * Reads and writes a single-row table of app counters.
 */
package com.mz.game.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mz.game.data.local.entity.AppMetricsEntity

@Dao
interface AppMetricsDao {
    /**
     * Only the row with id 1 is read, which matches the entity's default id; the result is null
     * until the first upsert.
     */
    @Query("SELECT * FROM app_metrics WHERE id = 1")
    suspend fun getMetrics(): AppMetricsEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMetrics(entity: AppMetricsEntity)
}
