package com.mz.game.data.repository

/**
 * 云端 carousel 同步结果。
 *
 * @param remoteCount 云端 carousel 条数。
 * @param cacheUpdated 是否更新了本地缓存。
 * @param servedFromCacheFirst 本次是否先返回了缓存。
 */
data class CarouselSyncResult(
    val remoteCount: Int,
    val cacheUpdated: Boolean,
    val servedFromCacheFirst: Boolean
)
