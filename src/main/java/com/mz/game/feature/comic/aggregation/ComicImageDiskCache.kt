package com.mz.game.feature.comic.aggregation

import android.content.Context
import coil.memory.MemoryCache
import com.mz.game.data.remote.comic.ComicImageLoader

/** 漫画图片缓存（[ComicImageLoader] 的内存与磁盘缓存）的清理，随删除下载一起进行。 */
object ComicImageDiskCache {

    /** 清掉这些地址的缓存图片。 */
    fun remove(context: Context, urls: List<String>) {
        ComicImageLoader.init(context)
        val loader = ComicImageLoader.get()
        urls.forEach { url ->
            loader.diskCache?.remove(url)
            loader.memoryCache?.remove(MemoryCache.Key(url))
        }
    }

    /** 清掉内存缓存中地址含该作品 pathWord 的图片（磁盘缓存按地址散列存放，无法按作品枚举）。 */
    fun clearDownloadedForPathWord(context: Context, pathWord: String) {
        if (pathWord.isBlank()) return
        ComicImageLoader.init(context)
        val cache = ComicImageLoader.get().memoryCache ?: return
        cache.keys.filter { it.key.contains(pathWord) }.forEach { cache.remove(it) }
    }
}
