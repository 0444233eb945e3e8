/*
 * Stores API responses as JSON in a database table keyed by string, each stamped with its write
 * time. fetch returns a fresh entry, otherwise runs the loader and stores its result, and if that
 * fails returns any stored entry regardless of age. getOrNull stays null until init runs.
 */
package com.mz.game.data.local.cache

import android.content.Context
import com.google.gson.Gson
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.dao.ApiCacheDao
import com.mz.game.data.local.entity.ApiCacheEntity
import com.mz.game.data.remote.RetrofitClient
import java.lang.reflect.Type
import java.util.concurrent.CancellationException

/**
 * 通用 Room 本地接口缓存。key 建议带 user 隔离，避免多账号串数据。
 */
class LocalApiCache private constructor(context: Context) {

    private val dao: ApiCacheDao = UserDatabase.getInstance(context).apiCacheDao()
    private val gson: Gson = RetrofitClient.gson

    suspend fun <T> getFresh(key: String, ttlMs: Long, type: Type): T? {
        val entity = dao.get(key) ?: return null
        val age = System.currentTimeMillis() - entity.updatedAt
        // An entry exactly ttlMs old still counts as fresh; with ttlMs 60000, an entry written
        // 60001 ms ago misses.
        if (age > ttlMs) return null
        return decode(entity.payload, type)
    }

    suspend fun <T> getStale(key: String, type: Type): T? {
        val entity = dao.get(key) ?: return null
        return decode(entity.payload, type)
    }

    suspend fun <T> put(key: String, value: T) {
        dao.put(
            ApiCacheEntity(
                cacheKey = key,
                payload = gson.toJson(value),
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    suspend fun invalidate(key: String) {
        dao.delete(key)
    }

    suspend fun invalidatePrefix(prefix: String) {
        dao.deleteByPrefix(prefix)
    }

    suspend fun clearAll() {
        dao.clearAll()
    }

    /**
     * 新鲜缓存命中则直接返回；否则请求网络；网络失败时回退到过期缓存。
     */
    suspend fun <T> fetch(
        key: String,
        ttlMs: Long,
        type: Type,
        loader: suspend () -> T
    ): T {
        getFresh<T>(key, ttlMs, type)?.let { return it }
        return try {
            // put runs inside the try, so a failed write also falls back to the stale entry.
            loader().also { put(key, it) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Cancellation was rethrown above, so it never falls back. A missing or unreadable
            // entry yields null, and the original error is thrown.
            getStale<T>(key, type) ?: throw e
        }
    }

    private fun <T> decode(payload: String, type: Type): T? {
        // Parse errors become null, so a corrupt or mismatched payload acts like a cache miss.
        return runCatching { gson.fromJson<T>(payload, type) }.getOrNull()
    }

    companion object {
        @Volatile private var instance: LocalApiCache? = null

        fun init(context: Context) {
            instance = LocalApiCache(context.applicationContext)
        }

        fun getOrNull(): LocalApiCache? = instance
    }
}
