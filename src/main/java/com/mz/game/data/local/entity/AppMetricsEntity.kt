/*
 * A single-row table holding a download counter; id defaults to 1, the row that AppMetricsDao
 * reads.
 */
package com.mz.game.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "app_metrics")
data class AppMetricsEntity(
    @PrimaryKey val id: Int = 1,
    val downloadCount: Int = 0
)
