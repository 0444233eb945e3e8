package com.mz.game.data.repository

import com.google.gson.Gson
import com.mz.game.data.local.cache.CacheKeys
import com.mz.game.data.local.cache.CacheTtl
import com.mz.game.data.local.cache.LocalApiCache
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.NotificationApiService
import com.mz.game.data.remote.dto.ApiErrorResponse
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * 站内通知：列表、未读数、标记已读（单条或全部）。
 *
 * Lists are not cached (the "notifications:" prefix is purged at every cold start); only the
 * unread count is kept for CacheTtl.UNREAD_COUNT so the bell can read it cheaply.
 */
class NotificationRepository(
    private val api: NotificationApiService = RetrofitClient.notificationApi,
    private val gson: Gson = RetrofitClient.gson,
) {
    /** type null means every kind; pages start at 1. */
    suspend fun fetchNotifications(
        type: String? = null,
        page: Int = 1,
        limit: Int = PAGE_SIZE,
    ): Result<NotificationsPage> = runCatchingNetwork {
        val response = api.getNotifications(type?.takeIf { it.isNotBlank() }, page, limit)
        if (!response.success) error(response.error ?: "加载通知失败")
        val items = response.items.orEmpty()
        val total = response.total ?: items.size
        // Same fallback as the other paged lists: page 2, limit 20, total 45 gives 40 < 45, so more.
        val hasMore = response.hasMore ?: (page * limit < total)
        NotificationsPage(items = items, total = total, hasMore = hasMore, page = response.page ?: page)
    }

    /** Always asks the server and stores the answer for [getUnreadCount]. */
    suspend fun fetchUnreadCount(): Result<Int> = runCatchingNetwork {
        val response = api.getUnreadCount()
        if (!response.success) error(response.error ?: "获取未读数失败")
        LocalApiCache.getOrNull()?.put(CacheKeys.unreadNotificationCount(), response.unreadCount)
        response.unreadCount
    }

    /** Cached count for the bell; any failure reads as 0. */
    suspend fun getUnreadCount(): Int {
        val cache = LocalApiCache.getOrNull()
        return try {
            cache?.getFresh<Int>(CacheKeys.unreadNotificationCount(), CacheTtl.UNREAD_COUNT, Int::class.javaObjectType)
                ?: fetchUnreadCount().getOrDefault(0)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            0
        }
    }

    /** The cached unread count is dropped after a successful mark, so the next read is fresh. */
    suspend fun markRead(id: String): Result<String> = runCatchingNetwork {
        val response = api.markRead(id)
        if (!response.success) error(response.error ?: "操作失败")
        LocalApiCache.getOrNull()?.invalidate(CacheKeys.unreadNotificationCount())
        response.message ?: "已读"
    }

    /** Marks every notification of [type] (null = all kinds) read; the cached unread count is dropped. */
    suspend fun markAllRead(type: String? = null): Result<String> = runCatchingNetwork {
        val response = api.markAllRead(type?.takeIf { it.isNotBlank() })
        if (!response.success) error(response.error ?: "操作失败")
        LocalApiCache.getOrNull()?.invalidate(CacheKeys.unreadNotificationCount())
        response.message ?: "已全部标为已读"
    }

    private inline fun <T> runCatchingNetwork(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(NotificationException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(NotificationException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(NotificationException(e.message ?: "操作失败"))
        }

    private fun parseHttpError(exception: HttpException): String {
        val body = exception.response()?.errorBody()?.string()
        if (!body.isNullOrBlank()) {
            val parsed = runCatching { gson.fromJson(body, ApiErrorResponse::class.java) }.getOrNull()
            (parsed?.error?.takeIf { it.isNotBlank() } ?: parsed?.message?.takeIf { it.isNotBlank() })
                ?.let { return it }
        }
        return "请求失败（${exception.code()}）"
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
