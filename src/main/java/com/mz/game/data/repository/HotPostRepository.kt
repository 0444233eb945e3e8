/*
 * Wraps the hot-post and reply endpoints of HotPostApiService in suspend calls that return Kotlin
 * Result values. Server-reported failures, HTTP errors, I/O errors and other exceptions all become
 * a SoftwareException carrying a user-facing message. Two reads go through LocalApiCache via
 * cached(): the unfiltered first page of a post list, keyed by CacheKeys.hotPosts, and the
 * home-page pinned list, kept under a fixed key. Each uses its own TTL and a Gson TypeToken from
 * the companion. Successful post create, update, pin and delete calls then clear those list
 * entries through invalidateListCaches, so the next list read reloads from the server.
 */
package com.mz.game.data.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mz.game.data.local.cache.CacheKeys
import com.mz.game.data.local.cache.CachedHotPostsPayload
import com.mz.game.data.local.cache.CachedPinnedHotPostsPayload
import com.mz.game.data.local.cache.LocalApiCache
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.HotPostApiService
import com.mz.game.data.remote.dto.ApiErrorResponse
import com.mz.game.data.remote.dto.CreateHotPostRequest
import com.mz.game.data.remote.dto.CreateHotReplyRequest
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.remote.dto.HotReplyDto
import com.mz.game.data.remote.dto.HotTopicDto
import com.mz.game.data.remote.dto.PinHotPostRequest
import com.mz.game.data.remote.dto.PinHotReplyRequest
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import kotlin.math.ceil
import retrofit2.HttpException

/**
 * Dependencies default to the shared RetrofitClient service and Gson instance; the Gson is used
 * only to parse HTTP error bodies in parseHttpError.
 */
class HotPostRepository(
    private val api: HotPostApiService = RetrofitClient.hotPostApi,
    private val gson: Gson = RetrofitClient.gson
) {
    suspend fun fetchTopics(): Result<List<HotTopicDto>> {
        return try {
            val response = api.getTopics()
            // A response with success false is turned into an IllegalStateException carrying the
            // server's error text or a fixed fallback, and the final Exception catch converts it
            // into a failed Result; every public call below repeats this shape.
            if (!response.success) {
                throw IllegalStateException(response.error ?: "加载话题失败")
            }
            Result.success(response.topics ?: emptyList())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            // Connectivity and socket errors map to one fixed network-failure message instead of
            // the raw exception text.
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    suspend fun fetchPosts(
        tab: String = "recommend",
        type: String? = null,
        softwareId: String? = null,
        userId: String? = null,
        topicId: String? = null,
        query: String? = null,
        page: Int = 1,
        limit: Int = PAGE_SIZE,
        forceRefresh: Boolean = false
    ): Result<HotPostsPage> {
        return try {
            // Blank strings count as "no filter", so an empty or whitespace-only argument behaves
            // exactly like null, both for the request and for the cache decision.
            val normalizedType = type?.takeIf { it.isNotBlank() }
            val normalizedSoftwareId = softwareId?.takeIf { it.isNotBlank() }
            val normalizedUserId = userId?.takeIf { it.isNotBlank() }
            val normalizedTopicId = topicId?.takeIf { it.isNotBlank() }
            // Only the query is trimmed before the blank check; the other filters are passed on as
            // given when non-blank.
            val normalizedQuery = query?.trim()?.takeIf { it.isNotBlank() }
            // Only page 1 with no type, software, user, topic or query filter is cached. For
            // example, tab "recommend" page 1 is cacheable, while page 2 or a non-blank query
            // always goes to the network.
            val isCacheableFirstPage = page == 1 &&
                normalizedType == null &&
                normalizedSoftwareId == null &&
                normalizedUserId == null &&
                normalizedTopicId == null &&
                normalizedQuery == null
            // The key leaves out the query, which is consistent because the cached branch is taken
            // only when the normalized query is null.
            val cacheKey = CacheKeys.hotPosts(
                tab = tab,
                type = normalizedType,
                softwareId = normalizedSoftwareId,
                userId = normalizedUserId,
                topicId = normalizedTopicId,
                page = page,
                limit = limit
            )
            val payload = if (isCacheableFirstPage) {
                // Dropping the entry before cached() forces the loader to run. Non-cacheable
                // requests ignore forceRefresh because they always call the API anyway.
                if (forceRefresh) {
                    LocalApiCache.getOrNull()?.invalidate(cacheKey)
                }
                cached(
                    key = cacheKey,
                    ttlMs = 600_000L,
                    type = hotPostsType
                ) {
                    loadPostsPage(
                        tab = tab,
                        type = normalizedType,
                        softwareId = normalizedSoftwareId,
                        userId = normalizedUserId,
                        topicId = normalizedTopicId,
                        query = normalizedQuery,
                        page = page,
                        limit = limit
                    )
                }
            } else {
                loadPostsPage(
                    tab = tab,
                    type = normalizedType,
                    softwareId = normalizedSoftwareId,
                    userId = normalizedUserId,
                    topicId = normalizedTopicId,
                    query = normalizedQuery,
                    page = page,
                    limit = limit
                )
            }
            // The cached payload and the direct load share one type, so both branches map into
            // HotPostsPage the same way.
            Result.success(
                HotPostsPage(
                    items = payload.items,
                    total = payload.total,
                    hasMore = payload.hasMore,
                    page = payload.page
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    suspend fun fetchPinnedHomePosts(
        limit: Int = HOME_PINNED_LIMIT,
        forceRefresh: Boolean = false
    ): Result<List<HotPostDto>> {
        return try {
            if (forceRefresh) {
                // This fixed key is shared with peekPinnedHomePosts and invalidateListCaches;
                // changing it in one place but not the others would leave stale or unreachable
                // entries.
                LocalApiCache.getOrNull()?.invalidate("home_pinned_hot:v1")
            }
            val payload = cached(
                key = "home_pinned_hot:v1",
                ttlMs = 86_400_000L,
                type = pinnedHotType
            ) {
                val scanned = mutableListOf<HotPostDto>()
                // A forced refresh scans up to 3 pages (60 posts at PAGE_SIZE 20). Otherwise the
                // count is ceil(20 / 20) = 1 page, and coerceAtLeast keeps it at one or more even
                // if the scan limit were set below the page size.
                val scanPages = if (forceRefresh) {
                    3
                } else {
                    ceil(HOME_PINNED_SCAN_LIMIT.toFloat() / PAGE_SIZE).toInt().coerceAtLeast(1)
                }
                var page = 1
                // The loop stops early once the server indicates no further pages, so fewer pages
                // than scanPages may be fetched.
                while (page <= scanPages) {
                    val response = api.getPosts(
                        tab = "recommend",
                        page = page,
                        limit = PAGE_SIZE
                    )
                    if (!response.success) {
                        throw IllegalStateException(response.error ?: "加载热点失败")
                    }
                    scanned += response.items.orEmpty()
                    // If the server omits hasMore, it is derived from the page and total. For
                    // example, page 1 with total 45 gives 20 < 45, so the loop continues. With
                    // total also missing, scanned.size is compared instead: 20 items after page 1
                    // gives 20 < 20, which is false, and the loop stops.
                    val hasMore = response.hasMore ?: ((response.page ?: page) * PAGE_SIZE < (response.total ?: scanned.size))
                    if (!hasMore) break
                    page += 1
                }
                // Keeps only pinned posts, drops repeats of the same id (the first one seen wins),
                // orders newest first by createdAt and keeps at most limit items. The key ignores
                // limit, so a cached list holds whatever limit the filling call used.
                CachedPinnedHotPostsPayload(
                    items = scanned
                        .asSequence()
                        .filter { it.pinned }
                        .distinctBy { it.id }
                        .sortedByDescending { it.createdAt }
                        .take(limit)
                        .toList()
                )
            }
            Result.success(payload.items)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * Reads the stored pinned list through getStale with no loader and makes no API call itself.
     * It returns an empty list when there is no cache instance or no stored payload.
     */
    suspend fun peekPinnedHomePosts(): List<HotPostDto> {
        return LocalApiCache.getOrNull()
            ?.getStale<CachedPinnedHotPostsPayload>(
                key = "home_pinned_hot:v1",
                type = pinnedHotType
            )
            ?.items
            .orEmpty()
    }

    /**
     * Throws instead of returning Result, so that both the direct path and the cached() loader in
     * fetchPosts route its errors through fetchPosts' catch blocks.
     */
    internal suspend fun loadPostsPage(
        tab: String,
        type: String?,
        softwareId: String?,
        userId: String?,
        topicId: String?,
        query: String?,
        page: Int,
        limit: Int
    ): CachedHotPostsPayload {
        val response = api.getPosts(
            tab = tab,
            type = type,
            softwareId = softwareId,
            userId = userId,
            topicId = topicId,
            query = query,
            page = page,
            limit = limit
        )
        if (!response.success) {
            throw IllegalStateException(response.error ?: "加载热点失败")
        }
        val items = response.items.orEmpty()
        // If the server omits total, it falls back to the size of this page's items.
        val total = response.total ?: items.size
        // Fallback example: limit 20, page 2, total 45 gives 40 < 45, so there are more pages; on
        // page 3, 60 < 45 is false.
        val hasMore = response.hasMore ?: (limit * page < total)
        return CachedHotPostsPayload(
            items = items,
            total = total,
            hasMore = hasMore,
            page = response.page ?: page
        )
    }

    suspend fun fetchPost(id: String): Result<HotPostDto> {
        return try {
            val response = api.getPost(id)
            val post = response.post
            // A success response without a post body is also treated as a failure, so callers
            // never receive a null post.
            if (!response.success || post == null) {
                throw IllegalStateException(response.error ?: "帖子不存在")
            }
            Result.success(post)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * Creates a post and, only after the server reports success, clears the list caches so the new
     * post can appear in later list reads.
     */
    suspend fun createPost(
        type: String,
        title: String,
        content: String,
        softwareId: String?,
        topicId: String? = null,
        imageKeys: List<String> = emptyList(),
        fileIds: List<String> = emptyList()
    ): Result<HotPostCreateResult> {
        return try {
            val response = api.createPost(
                CreateHotPostRequest(
                    type = type,
                    title = title,
                    content = content,
                    softwareId = softwareId,
                    topicId = topicId,
                    imageKeys = imageKeys,
                    fileIds = fileIds
                )
            )
            if (!response.success) {
                throw IllegalStateException(response.error ?: "发布失败")
            }
            invalidateListCaches()
            Result.success(
                HotPostCreateResult(
                    id = response.id.orEmpty(),
                    message = response.message ?: "发布成功",
                    status = response.status.orEmpty()
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    suspend fun updatePost(
        id: String,
        type: String,
        title: String,
        content: String,
        softwareId: String?,
        topicId: String? = null,
        imageKeys: List<String> = emptyList(),
        fileIds: List<String> = emptyList()
    ): Result<HotPostCreateResult> {
        return try {
            val response = api.updatePost(
                id = id,
                request = CreateHotPostRequest(
                    type = type,
                    title = title,
                    content = content,
                    softwareId = softwareId,
                    topicId = topicId,
                    imageKeys = imageKeys,
                    fileIds = fileIds
                )
            )
            if (!response.success) {
                throw IllegalStateException(response.error ?: "保存失败")
            }
            // Edits can change the type, topic or content shown in lists, so cached list pages and
            // the pinned list are cleared after a successful save.
            invalidateListCaches()
            Result.success(
                HotPostCreateResult(
                    id = response.id ?: id,
                    message = response.message ?: "已保存",
                    status = response.status.orEmpty()
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    suspend fun togglePostLike(id: String): Result<Pair<Boolean, Int>> {
        return try {
            val response = api.togglePostLike(id)
            if (!response.success) {
                throw IllegalStateException(response.error ?: "操作失败")
            }
            // The pair holds the liked state first and the new like count second, exactly as the
            // server returned them.
            Result.success(response.liked to response.likeCount)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    suspend fun pinPost(id: String, pinned: Boolean): Result<String> {
        return try {
            val response = api.pinPost(id, PinHotPostRequest(pinned))
            if (!response.success) {
                throw IllegalStateException(response.error ?: "顶置操作失败")
            }
            // The pinned home list is built from each post's pinned flag, so pin changes must
            // clear it along with the list pages.
            invalidateListCaches()
            Result.success(
                response.message ?: if (pinned) "帖子已顶置" else "已取消顶置"
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    suspend fun deletePost(id: String): Result<String> {
        return try {
            val response = api.deletePost(id)
            if (!response.success) {
                throw IllegalStateException(response.error ?: "删除失败")
            }
            invalidateListCaches()
            Result.success(response.message ?: "帖子已删除")
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * Reply pages are never cached. hasMore and page use the same fallbacks as loadPostsPage, and
     * sortType is passed to the API unchanged.
     */
    suspend fun fetchReplies(
        postId: String,
        sortType: String = "1",
        page: Int = 1,
        limit: Int = REPLY_PAGE_SIZE
    ): Result<HotRepliesPage> {
        return try {
            val response = api.getReplies(postId, sortType, page, limit)
            if (!response.success) {
                throw IllegalStateException(response.error ?: "加载回复失败")
            }
            val items = response.items.orEmpty()
            val total = response.total ?: items.size
            val hasMore = response.hasMore ?: (limit * page < total)
            Result.success(
                HotRepliesPage(
                    items = items,
                    total = total,
                    hasMore = hasMore,
                    page = response.page ?: page
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * Fetches every reply page in sequence and returns them in one list. A failure on any page
     * discards the pages already collected and returns only the failure.
     */
    suspend fun fetchAllReplies(postId: String, sortType: String = "1"): Result<List<HotReplyDto>> {
        return try {
            val all = mutableListOf<HotReplyDto>()
            var page = 1
            while (true) {
                val response = api.getReplies(postId, sortType, page, REPLY_PAGE_SIZE)
                if (!response.success) {
                    throw IllegalStateException(response.error ?: "加载回复失败")
                }
                all += response.items.orEmpty()
                // With both hasMore and total missing, all.size is compared: a full first page of
                // 20 gives 20 < 20, which is false, so the loop ends after one page.
                val hasMore = response.hasMore ?: (page * REPLY_PAGE_SIZE < (response.total ?: all.size))
                if (!hasMore) break
                page++
            }
            Result.success(all)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    suspend fun createReply(
        postId: String,
        content: String,
        replyId: String? = null,
        imageKeys: List<String> = emptyList()
    ): Result<String> {
        return try {
            val response = api.createReply(
                postId,
                CreateHotReplyRequest(
                    content = content,
                    replyId = replyId,
                    imageKeys = imageKeys
                )
            )
            if (!response.success) {
                throw IllegalStateException(response.error ?: "回复失败")
            }
            // Reply create, pin and delete calls do not call invalidateListCaches, so cached post
            // lists stay untouched after them.
            Result.success(response.message ?: "回复成功")
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    suspend fun toggleReplyLike(replyId: String): Result<Pair<Boolean, Int>> {
        return try {
            val response = api.toggleReplyLike(replyId)
            if (!response.success) {
                throw IllegalStateException(response.error ?: "操作失败")
            }
            Result.success(response.liked to response.likeCount)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    suspend fun pinReply(replyId: String, pinned: Boolean): Result<String> {
        return try {
            val response = api.pinReply(replyId, PinHotReplyRequest(pinned))
            if (!response.success) {
                throw IllegalStateException(response.error ?: "顶置操作失败")
            }
            Result.success(
                response.message ?: if (pinned) "回复已顶置" else "已取消顶置"
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    suspend fun deleteReply(replyId: String): Result<String> {
        return try {
            val response = api.deleteReply(replyId)
            if (!response.success) {
                throw IllegalStateException(response.error ?: "删除失败")
            }
            Result.success(response.message ?: "回复已删除")
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(SoftwareException(parseHttpError(e)))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * Drops the pinned home entry and every entry whose key starts with "hot_posts:". When there
     * is no cache instance, there is nothing to clear and it returns at once.
     */
    private suspend fun invalidateListCaches() {
        val cache = LocalApiCache.getOrNull() ?: return
        cache.invalidate("home_pinned_hot:v1")
        cache.invalidatePrefix("hot_posts:")
    }

    /**
     * Hands the key, TTL, Gson type and loader to LocalApiCache.fetch when an instance exists.
     * Otherwise it just runs the loader, so callers work the same with caching unavailable.
     */
    internal suspend fun <T> cached(
        key: String,
        ttlMs: Long,
        type: Type,
        loader: suspend () -> T
    ): T {
        val cache = LocalApiCache.getOrNull()
        return if (cache != null) {
            cache.fetch(key = key, ttlMs = ttlMs, type = type, loader = loader)
        } else {
            loader()
        }
    }

    private fun parseHttpError(exception: HttpException): String {
        // The error body is read once here; if it is null or blank, the message comes only from
        // the status code.
        val body = exception.response()?.errorBody()?.string()
        if (!body.isNullOrBlank()) {
            // runCatching turns malformed or non-JSON bodies into null, so a parse failure falls
            // through to the status-code messages instead of throwing.
            val parsed = runCatching { gson.fromJson(body, ApiErrorResponse::class.java) }.getOrNull()
            if (parsed != null) {
                // Prefers a non-blank error field, then a non-blank message field, and finally a
                // generic message that includes the HTTP status code.
                return parsed.error?.takeIf { it.isNotBlank() }
                    ?: parsed.message?.takeIf { it.isNotBlank() }
                    ?: "请求失败（${exception.code()}）"
            }
        }
        // Used only when the body is missing, blank or unparseable: 404 gets its own fixed
        // message, and every other code gets the generic message with the code.
        return when (exception.code()) {
            404 -> "热点内容不存在或后端未部署最新接口"
            else -> "请求失败（${exception.code()}）"
        }
    }

    companion object {
        /**
         * Default page size for post lists; it also drives the page math in the pinned-list scan.
         */
        const val PAGE_SIZE = 20
        const val REPLY_PAGE_SIZE = 20
        const val HOME_PINNED_LIMIT = 5
        /**
         * Used only to work out how many pages a non-forced pinned scan reads.
         */
        private const val HOME_PINNED_SCAN_LIMIT = 20
        /**
         * TypeToken keeps the generic payload type at runtime so Gson can rebuild cached payloads
         * from storage.
         */
        internal val hotPostsType = object : TypeToken<CachedHotPostsPayload>() {}.type
        private val pinnedHotType = object : TypeToken<CachedPinnedHotPostsPayload>() {}.type
    }
}
