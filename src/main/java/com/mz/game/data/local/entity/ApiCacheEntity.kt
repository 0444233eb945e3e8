/*
 * A Room row that caches one text payload under a unique key, with an updatedAt stamp.
 */
package com.mz.game.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "api_cache")
data class ApiCacheEntity(
    @PrimaryKey val cacheKey: String,
    val payload: String,
    val updatedAt: Long
)
