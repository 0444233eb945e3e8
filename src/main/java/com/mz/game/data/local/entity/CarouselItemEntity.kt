/*
 * A cached carousel entry; sortOrder and then id set the display order, and cachedAt defaults to
 * the creation time in epoch milliseconds.
 */
package com.mz.game.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "carousel_items")
data class CarouselItemEntity(
    @PrimaryKey val id: String,
    val title: String,
    val imageUrl: String,
    val content: String,
    val linkUrl: String,
    val sortOrder: Int,
    val cachedAt: Long = System.currentTimeMillis()
)
