package com.mz.game.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 动漫收藏 */
@Entity(tableName = "dongman_favorites")
data class DongmanFavoriteEntity(
    @PrimaryKey val videoId: Long,
    val name: String,
    val pic: String = "",
    val year: String = "",
    val type: String = "",
    val continu: String = "",
    val cid: Int = 0,
    val savedAt: Long,
)
