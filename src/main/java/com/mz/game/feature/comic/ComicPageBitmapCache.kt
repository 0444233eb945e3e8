/*
 * Holds decoded page bitmaps in one process-wide LRU map; callers build a key with cacheKey, check
 * get before decoding and put the result afterwards.
 */
package com.mz.game.feature.comic

import android.graphics.Bitmap
import android.util.LruCache
import com.mz.game.data.remote.comic.ComicImageAlt

/** 内存中缓存已解码的漫画页位图 */
object ComicPageBitmapCache {
    private const val CACHE_VERSION = "v2"

    /**
     * The budget is in bytes, since sizeOf returns byteCount: an eighth of max heap, at least 8
     * MiB (a 256 MiB heap gives 32 MiB).
     */
    private val cache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 8).toInt().coerceAtLeast(8 * 1024 * 1024),
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun cacheKey(imageUrl: String, readId: Long, scrambleId: Long, alt: String): String =
        "$CACHE_VERSION|$imageUrl|$readId|$scrambleId|${ComicImageAlt.resolve(imageUrl, alt)}"

    fun get(key: String): Bitmap? = cache.get(key)

    fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }
}
