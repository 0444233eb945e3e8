/*
 * Wraps every software-related call on SoftwareApiService (categories, listings, home sections,
 * details, ratings, favorites, comments, files and submissions) and returns each outcome as a
 * Kotlin Result instead of throwing. Each public method calls the API once (the platform scan
 * calls it repeatedly) and treats success == false as a failure carrying the server's error text
 * or a fixed fallback. It maps the DTOs into page or domain types and converts exceptions the same
 * way: cancellation is rethrown, HttpException goes through parseHttpError, IOException becomes a
 * fixed network message, and anything else keeps its message. Categories and home sections pass
 * through cached(), which uses LocalApiCache when one is available. Listing methods keep only
 * publicly listed items and derive hasMore through resolveHasMore or an offset check when the
 * server omits it.
 */
package com.mz.game.data.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mz.game.data.local.cache.CacheKeys
import com.mz.game.data.local.cache.CachedCategoriesPayload
import com.mz.game.data.local.cache.CachedSoftwareHomePayload
import com.mz.game.data.local.cache.LocalApiCache
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.SoftwareApiService
import com.mz.game.data.remote.dto.ApiErrorResponse
import com.mz.game.data.remote.dto.CommentConfigDto
import com.mz.game.data.remote.dto.CreateSoftwareCommentRequest
import com.mz.game.data.remote.dto.CreateSoftwareSubmissionRequest
import com.mz.game.data.remote.dto.PinSoftwareCommentRequest
import com.mz.game.data.remote.dto.SoftwareCategoryDto
import com.mz.game.data.remote.dto.SoftwareDeleteResponse
import com.mz.game.data.remote.dto.SoftwareDetailResponse
import com.mz.game.data.remote.dto.SoftwareRatingRequest
import com.mz.game.data.remote.dto.SoftwareSubmissionResponse
import com.mz.game.domain.model.MySoftwareSubmission
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.home.HomeSection
import com.mz.game.feature.recommend.RecommendPlatformFilter
import com.mz.game.feature.recommend.filterByRecommendPlatform
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * Holds no mutable state, so one instance can serve concurrent callers. Both dependencies can be
 * injected for tests, and gson is used only by parseHttpError to decode error bodies.
 */
class SoftwareRepository(
    private val api: SoftwareApiService = RetrofitClient.softwareApi,
    private val gson: Gson = Gson(),
) {

    /**
     * The categories list is served through cached() with a one-day TTL, so the API is hit only
     * when the loader runs. A loader that throws produces no payload, and its exception reaches
     * the catch chain below.
     */
    suspend fun fetchCategories(): Result<List<SoftwareCategoryDto>> =
        try {
            val payload = cached(
                key = CacheKeys.categories(),
                // one day
                ttlMs = 86_400_000L,
                type = categoriesType,
            ) {
                val data = api.getCategories()
                // error() throws IllegalStateException, which falls through to the generic
                // Exception branch, so the server's error text (or the fallback) becomes the
                // SoftwareException message.
                if (!data.success) {
                    error(data.error ?: "获取分类失败")
                }
                // A successful response with a null category list yields an empty success rather
                // than a failure.
                CachedCategoriesPayload(categories = data.categories.orEmpty())
            }
            Result.success(payload.categories)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }

    /**
     * Offset-based listing: limit and offset go to the server unchanged, and page, totalPages and
     * hasMore are derived locally whenever the response leaves them null.
     */
    suspend fun fetchSoftwareList(
        categoryId: String? = null,
        platform: String? = null,
        query: String? = null,
        limit: Int = PAGE_SIZE,
        offset: Int = 0,
    ): Result<SoftwareListPage> =
        try {
            // Blank filters are passed as null, and the query is trimmed first, so a
            // whitespace-only search counts as no search.
            val response = api.getSoftwareList(
                categoryId = categoryId?.takeIf { it.isNotBlank() },
                platform = platform?.takeIf { it.isNotBlank() },
                query = query?.trim()?.takeIf { it.isNotBlank() },
                limit = limit,
                offset = offset,
            )
            if (!response.success) {
                error(response.error ?: "获取软件列表失败")
            }
            val items = response.items.orEmpty()
            // Without a server total the page size stands in, so a single page reports total ==
            // its own item count.
            val total = response.total ?: items.size
            // hasMore prefers the server flag, then offset versus total, then a full-page guess
            // (see resolveHasMore).
            val hasMore = resolveHasMore(
                explicit = response.hasMore,
                offset = offset,
                itemCount = items.size,
                total = response.total,
                limit = limit,
            )
            // The fallback page is 1-based: offset 40 with limit 20 gives 40 / 20 + 1 = 3.
            val currentPage = response.page ?: (offset / limit + 1)
            // Ceiling division: total 45 with limit 20 gives (45 + 19) / 20 = 3 pages; a total of
            // 0 gives 0 pages.
            val totalPages = response.totalPages
                ?: if (total > 0) (total + limit - 1) / limit else 0
            Result.success(
                SoftwareListPage(
                    items = items.map { SoftwareDisplayItem.fromListItem(it) }
                        .let { SoftwareDisplayItem.publiclyListed(it) },
                    total = total,
                    hasMore = hasMore,
                    page = currentPage,
                    totalPages = totalPages,
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }

    /**
     * Returns the grouped home sections. It uses runCatching plus fold instead of try/catch, but
     * maps failures the same way as the other methods.
     */
    suspend fun fetchSoftwareHome(
        limit: Int = HOME_SECTION_SIZE,
        platform: String? = null,
    ): Result<SoftwareHomeSections> {
        return runCatching {
            // The same normalized platform feeds both the cache key and the request, so null and
            // blank platforms share one cache entry.
            val normalizedPlatform = platform?.takeIf { it.isNotBlank() }
            val cacheKey = CacheKeys.softwareHome(limit, normalizedPlatform)
            val payload = cached(
                key = cacheKey,
                // One day
                ttlMs = 86_400_000L,
                type = softwareHomeType,
            ) {
                // Runs only inside the cache loader, which is on a cache miss or expiry, or on
                // every call when no cache exists.
                val response = api.getSoftwareHome(limit = limit, platform = normalizedPlatform)
                if (!response.success) {
                    // Thrown inside the loader, so a failed response produces no payload and
                    // surfaces through the onFailure mapping.
                    throw IllegalStateException(response.error ?: "获取首页数据失败")
                }
                CachedSoftwareHomePayload(
                    pinned = response.pinned.orEmpty(),
                    mostLiked = response.mostLiked.orEmpty(),
                    topRated = response.topRated.orEmpty(),
                    latest = response.latest.orEmpty(),
                )
            }
            // toSections runs on every call, for cache hits as well as fresh loads, so the cached
            // form stays the raw payload.
            payload.toSections()
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { error ->
                when (error) {
                    is CancellationException -> throw error
                    is HttpException -> Result.failure(parseHttpError(error))
                    is IOException -> Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
                    // runCatching also catches Throwable values that are not Exceptions, such as
                    // Errors; those are rethrown rather than wrapped into a Result.
                    !is Exception -> throw error
                    else -> Result.failure(SoftwareException(error.message ?: "操作失败"))
                }
            },
        )
    }

    /**
     * A single uncached page of one home section. Unlike fetchSoftwareList, it leaves page and
     * totalPages unset.
     */
    suspend fun fetchSoftwareHomeSection(
        section: HomeSection,
        limit: Int = 20,
        offset: Int = 0,
        platform: String? = null,
    ): Result<SoftwareListPage> {
        return runCatching {
            val payload = api.getSoftwareHomeSection(
                section = section.apiValue,
                limit = limit,
                offset = offset,
                platform = platform?.takeIf { it.isNotBlank() },
            )
            if (!payload.success) {
                throw IllegalStateException(payload.error ?: "获取列表失败")
            }
            val items = payload.items.orEmpty()
            // total and hasMore are computed from the unfiltered item list, before publiclyListed
            // removes anything.
            SoftwareListPage(
                items = SoftwareDisplayItem.publiclyListed(items.map(SoftwareDisplayItem::fromListItem)),
                total = payload.total ?: items.size,
                hasMore = resolveHasMore(
                    explicit = payload.hasMore,
                    offset = offset,
                    itemCount = items.size,
                    total = payload.total,
                    limit = limit,
                ),
            )
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { error ->
                when (error) {
                    is CancellationException -> throw error
                    is HttpException -> Result.failure(parseHttpError(error))
                    is IOException -> Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
                    !is Exception -> throw error
                    else -> Result.failure(SoftwareException(error.message ?: "操作失败"))
                }
            },
        )
    }

    /**
     * Fetches a home-section page for a platform filter. It trusts the server-side filter when it
     * looks complete and otherwise rebuilds the page by scanning on the client.
     */
    internal suspend fun fetchSoftwareHomeSectionForPlatform(
        section: HomeSection,
        platform: RecommendPlatformFilter,
        limit: Int,
        offset: Int,
    ): Result<SoftwareListPage> {
        return try {
            val page = if (platform == RecommendPlatformFilter.ALL) {
                // getOrThrow rethrows the SoftwareException produced inside
                // fetchSoftwareHomeSection; the generic branch at the bottom then wraps it again
                // with the same message.
                fetchSoftwareHomeSection(section, limit, offset, null).getOrThrow()
            } else {
                val firstPage = fetchSoftwareHomeSection(
                    section = section,
                    limit = limit,
                    offset = offset,
                    platform = platform.apiValue,
                ).getOrThrow()
                // The server was already asked to filter by platform; this re-checks each item
                // against the client-side platform rule.
                val filtered = firstPage.items.filterByRecommendPlatform(platform)
                // An empty page, or one where every item passes the client filter, is treated as
                // correctly filtered and returned as-is with the server's total and hasMore.
                if (firstPage.items.isEmpty() || filtered.size == firstPage.items.size) {
                    SoftwareListPage(
                        items = filtered,
                        total = firstPage.total,
                        hasMore = firstPage.hasMore,
                    )
                } else {
                    // If even one item fails the client filter, the server page cannot be trusted,
                    // and the scan restarts from raw offset 0 to rebuild the page at the requested
                    // filtered offset.
                    fetchHomeSectionByPlatformScan(
                        section = section,
                        platform = platform,
                        limit = limit,
                        filteredOffset = offset,
                    )
                }
            }
            Result.success(page)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (err: HttpException) {
            Result.failure(parseHttpError(err))
        } catch (err: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (err: Exception) {
            Result.failure(SoftwareException(err.message ?: "操作失败"))
        }
    }

    /**
     * 服务端按平台过滤不完整时，遍历更多分页并在客户端按平台过滤。
     */
    private suspend fun fetchHomeSectionByPlatformScan(
        section: HomeSection,
        platform: RecommendPlatformFilter,
        limit: Int,
        filteredOffset: Int,
    ): SoftwareListPage {
        // collected holds the result page, matchedSkipped counts matching items passed over to
        // reach filteredOffset, and apiOffset tracks the raw server position.
        val collected = mutableListOf<SoftwareDisplayItem>()
        var matchedSkipped = 0
        var apiOffset = 0
        // Raw pages are always 20 items regardless of limit, so a small limit can still cost
        // several full requests.
        val apiPageSize = 20
        var hasMore = true
        // Stops once the page is full or the server reports no more raw items; every iteration
        // issues one network call.
        while (collected.size < limit && hasMore) {
            val page = fetchSoftwareHomeSection(
                section = section,
                limit = apiPageSize,
                offset = apiOffset,
                platform = platform.apiValue,
            ).getOrThrow()
            // An empty raw page ends the scan even if the server previously reported hasMore,
            // which prevents an endless loop.
            if (page.items.isEmpty()) {
                hasMore = false
                break
            }
            val matched = page.items.filterByRecommendPlatform(platform)
            for (item in matched) {
                // Matching items are skipped until filteredOffset of them have passed. For
                // example, with filteredOffset 5 the first five matches across all scanned pages
                // are dropped.
                if (matchedSkipped < filteredOffset) {
                    matchedSkipped++
                    continue
                }
                collected.add(item)
                // This break only leaves the inner for loop; the while condition then ends the
                // scan because collected.size >= limit.
                if (collected.size >= limit) break
            }
            // Advances by the raw page size, not the matched count, so the next request continues
            // exactly where the server left off.
            apiOffset += page.items.size
            hasMore = page.hasMore
        }
        // A full page is reported as having more even if the server is exhausted, so the caller
        // may make one extra request that returns empty.
        val resolvedHasMore = collected.size >= limit || hasMore
        return SoftwareListPage(
            items = collected,
            total = if (resolvedHasMore) {
                // The true filtered total is unknown, so this reports a lower bound one past what
                // has been seen: filteredOffset 5 with 3 collected and more remaining gives 9.
                filteredOffset + collected.size + 1
            } else {
                // With nothing left, the total is exact: filteredOffset 5 plus 3 collected gives
                // 8.
                filteredOffset + collected.size
            },
            hasMore = resolvedHasMore,
        )
    }

    /**
     * Besides failing on success == false or a missing item, it also fails when the mapped item is
     * not publicly listed, so hidden entries never reach the detail screen.
     */
    suspend fun fetchSoftwareDetail(id: String): Result<SoftwareDisplayItem> {
        return try {
            val response = api.getSoftwareDetail(id)
            if (!response.success || response.item == null) {
                throw IllegalStateException(response.error ?: "获取软件详情失败")
            }
            val entity = SoftwareDisplayItem.fromDetail(response.item)
            if (!entity.isPubliclyListed) {
                throw IllegalStateException("软件不存在或未上架")
            }
            Result.success(entity)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * Reads the caller's own rating for the item; RatingState.fromResponse builds the state from
     * the whole response.
     */
    suspend fun fetchMySoftwareRating(id: String): Result<SoftwareDisplayItem.RatingState> {
        return try {
            val response = api.getMySoftwareRating(id)
            if (!response.success) {
                throw IllegalStateException(response.error ?: "获取评分失败")
            }
            Result.success(SoftwareDisplayItem.RatingState.fromResponse(response))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * The rating value is sent as given with no range check here, so any bounds are enforced by
     * the server.
     */
    suspend fun submitSoftwareRating(id: String, rating: Int): Result<SoftwareDisplayItem.RatingState> {
        return try {
            val response = api.submitSoftwareRating(id, SoftwareRatingRequest(rating))
            if (!response.success) {
                throw IllegalStateException(response.error ?: "提交评分失败")
            }
            Result.success(SoftwareDisplayItem.RatingState.fromResponse(response))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * Returns only the favorited flag from the response.
     */
    suspend fun fetchMySoftwareFavorite(id: String): Result<Boolean> {
        return try {
            val response = api.getMySoftwareFavorite(id)
            if (!response.success) {
                throw IllegalStateException(response.error ?: "获取收藏状态失败")
            }
            Result.success(response.favorited)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * Returns the server-reported favorited state after the add instead of assuming true.
     */
    suspend fun addSoftwareFavorite(id: String): Result<Boolean> = try {
        val resp = api.addSoftwareFavorite(id)
        if (!resp.success) error(resp.error ?: "收藏失败")
        Result.success(resp.favorited)
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        Result.failure(parseHttpError(e))
    } catch (e: IOException) {
        Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
    } catch (e: Exception) {
        Result.failure(SoftwareException(e.message ?: "操作失败"))
    }

    /**
     * Also returns the server's resulting favorited flag, which the caller should use rather than
     * assuming false.
     */
    suspend fun removeSoftwareFavorite(id: String): Result<Boolean> = try {
        val resp = api.removeSoftwareFavorite(id)
        if (!resp.success) error(resp.error ?: "取消收藏失败")
        Result.success(resp.favorited)
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        Result.failure(parseHttpError(e))
    } catch (e: IOException) {
        Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
    } catch (e: Exception) {
        Result.failure(SoftwareException(e.message ?: "操作失败"))
    }

    /**
     * Pages the caller's favorites by limit and offset, dropping entries that are not publicly
     * listed.
     */
    suspend fun fetchFavoriteGames(
        limit: Int = 20,
        offset: Int = 0,
    ): Result<SoftwareListPage> = try {
        val resp = api.getMyFavorites(limit, offset)
        if (!resp.success) error(resp.error ?: "获取收藏列表失败")
        val rawItems = resp.items.orEmpty()
        val total = resp.total ?: rawItems.size
        // Offset fallback: offset 20 with 15 items and total 35 gives 35 < 35, which is false, so
        // there is no next page.
        val hasMore = resp.hasMore ?: (offset + rawItems.size < total)
        Result.success(
            SoftwareListPage(
                items = SoftwareDisplayItem.publiclyListed(
                    rawItems.map(SoftwareDisplayItem::fromListItem),
                ),
                total = total,
                hasMore = hasMore,
            ),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        Result.failure(parseHttpError(e))
    } catch (e: IOException) {
        Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
    } catch (e: Exception) {
        Result.failure(SoftwareException(e.message ?: "操作失败"))
    }

    /**
     * page is used with limit in the hasMore fallback as if 1-based; type is forwarded untouched
     * to the API.
     */
    suspend fun fetchSoftwareComments(
        softwareId: String,
        type: String,
        page: Int,
        limit: Int
    ): Result<SoftwareCommentsPage> {
        return try {
            val response = api.getSoftwareComments(softwareId, type, page, limit)
            if (!response.success) {
                throw IllegalStateException(response.error ?: "获取评论失败")
            }
            val commentsData = response.data
            val comments = commentsData?.comments ?: emptyList()
            // total is taken from the nested data first, then the top-level total, then the size
            // of the returned list.
            val total = commentsData?.total ?: response.total ?: comments.size
            // For example, page 2 with limit 10 and total 25 gives 20 < 25, so hasMore is true.
            val hasMore = response.hasMore ?: (page * limit < total)
            Result.success(
                SoftwareCommentsPage(
                    comments,
                    total,
                    hasMore,
                    page,
                    response.commentConfig ?: CommentConfigDto()
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * Same paging and total fallback chain as fetchSoftwareComments, but without a comment config.
     */
    suspend fun fetchSoftwareCommentReplies(
        commentId: String,
        page: Int = 1,
        limit: Int = 8
    ): Result<SoftwareCommentRepliesPage> {
        return try {
            val response = api.getSoftwareCommentReplies(commentId, page, limit)
            if (!response.success) {
                throw IllegalStateException(response.error ?: "获取回复失败")
            }
            val repliesData = response.data
            val replies = repliesData?.comments ?: emptyList()
            val total = repliesData?.total ?: response.total ?: replies.size
            val hasMore = response.hasMore ?: (page * limit < total)
            Result.success(
                SoftwareCommentRepliesPage(
                    replies,
                    total,
                    hasMore,
                    page
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * replyTo null posts a top-level comment; otherwise the value is sent as the reply target.
     */
    suspend fun postSoftwareComment(
        softwareId: String,
        content: String,
        replyTo: String? = null
    ): Result<String> {
        return try {
            val response = api.createSoftwareComment(
                softwareId,
                CreateSoftwareCommentRequest(content, replyTo)
            )
            if (!response.success) {
                throw IllegalStateException(response.error ?: "发表评论失败")
            }
            // The success text prefers msg, then message, then a fixed fallback, because the
            // response may fill either field.
            Result.success(response.msg ?: response.message ?: "评论成功")
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * Returns the pair (liked, count), taking the nested data fields when present and falling back
     * to the top-level liked and likeCount.
     */
    suspend fun toggleSoftwareCommentLike(commentId: String): Result<Pair<Boolean, Int>> {
        return try {
            val resp = api.toggleSoftwareCommentLike(commentId)
            if (!resp.success) throw IllegalStateException(resp.error ?: "点赞失败")
            val liked = resp.data?.isZaned ?: resp.liked
            val count = resp.data?.zanCount ?: resp.likeCount
            Result.success(liked to count)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    suspend fun deleteSoftwareComment(commentId: String): Result<String> {
        return try {
            val resp = api.deleteSoftwareComment(commentId)
            if (!resp.success) throw IllegalStateException(resp.error ?: "删除评论失败")
            Result.success(resp.message ?: "评论已删除")
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * The same call pins or unpins depending on the flag, and the fallback success text follows
     * that flag.
     */
    suspend fun pinSoftwareComment(commentId: String, pinned: Boolean): Result<String> {
        return try {
            val resp = api.pinSoftwareComment(commentId, PinSoftwareCommentRequest(pinned))
            if (!resp.success) throw IllegalStateException(resp.error ?: "顶置操作失败")
            Result.success(resp.message ?: if (pinned) "评论已顶置" else "已取消顶置")
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    /**
     * Lists only files with status "completed"; the keyword and platform are trimmed and sent as
     * null when blank.
     */
    suspend fun fetchCompletedFiles(
        query: String?,
        platform: String?,
        limit: Int,
        offset: Int
    ): Result<UserFilesPage> = try {
        val trimmedKeyword = query?.trim()?.takeIf { it.isNotBlank() }
        val normalizedPlatform = platform?.trim()?.takeIf { it.isNotBlank() }
        val response = api.getMyFiles(
            status = "completed",
            query = trimmedKeyword,
            platform = normalizedPlatform,
            limit = limit,
            offset = offset
        )
        if (!response.success) {
            throw IllegalStateException(response.error ?: "获取文件列表失败")
        }
        Result.success(
            UserFilesPage(
                files = response.files.orEmpty(),
                total = response.total ?: response.files.orEmpty().size,
                hasMore = response.hasMore ?: false
            )
        )
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (ex: HttpException) {
        Result.failure(parseHttpError(ex))
    } catch (ex: IOException) {
        Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
    } catch (ex: Exception) {
        Result.failure(SoftwareException(ex.message ?: "操作失败"))
    }

    /**
     * Sends the submission request unchanged and returns the server message or a fixed
     * confirmation.
     */
    suspend fun submitSoftware(request: CreateSoftwareSubmissionRequest): Result<String> = try {
        val response = api.createSubmission(request)
        if (!response.success) {
            throw IllegalStateException(response.error ?: "提交失败")
        }
        Result.success(response.message ?: "已提交审核")
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (ex: HttpException) {
        Result.failure(parseHttpError(ex))
    } catch (ex: IOException) {
        Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
    } catch (ex: Exception) {
        Result.failure(SoftwareException(ex.message ?: "操作失败"))
    }

    /**
     * Maps each raw item to a submission with fromDetail; no public-listing filter is applied to
     * the caller's own uploads.
     */
    suspend fun fetchMySubmissions(limit: Int = 20, offset: Int = 0): Result<MySubmissionsPage> = try {
        val response = api.getMySubmissions(limit = limit, offset = offset)
        if (!response.success) {
            throw IllegalStateException(response.error ?: "获取我的上传失败")
        }
        val items = response.items.orEmpty().map { MySoftwareSubmission.fromDetail(it) }
        val total = response.total ?: items.size
        // Same offset fallback as the favorites list: offset + items.size < total.
        val hasMore = response.hasMore ?: (offset + items.size < total)
        Result.success(
            MySubmissionsPage(
                items = items,
                total = total,
                hasMore = hasMore
            )
        )
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (ex: HttpException) {
        Result.failure(parseHttpError(ex))
    } catch (ex: IOException) {
        Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
    } catch (ex: Exception) {
        Result.failure(SoftwareException(ex.message ?: "操作失败"))
    }

    /**
     * Unlike fetchSoftwareDetail, this does not reject items that are not publicly listed, so
     * unlisted submissions are still returned.
     */
    suspend fun fetchSubmissionForEdit(id: String): Result<SoftwareDisplayItem> =
        runCatchingNetwork {
            val res: SoftwareDetailResponse = api.getSubmission(id)
            if (!res.success || res.item == null) {
                error(res.error ?: "获取软件详情失败")
            }
            SoftwareDisplayItem.fromDetail(res.item)
        }

    suspend fun updateSoftware(
        id: String,
        body: CreateSoftwareSubmissionRequest,
    ): Result<String> = runCatchingNetwork {
        // The update sends the same request type used for new submissions.
        val res: SoftwareSubmissionResponse = api.updateSubmission(id, body)
        if (!res.success) error(res.error ?: "保存失败")
        res.message ?: "已保存修改"
    }

    suspend fun deleteSoftware(id: String): Result<String> = runCatchingNetwork {
        val res: SoftwareDeleteResponse = api.deleteSubmission(id)
        if (!res.success) error(res.error ?: "删除失败")
        res.message ?: "已删除"
    }

    /**
     * Routes a loader through LocalApiCache when getOrNull returns an instance; otherwise it just
     * runs the loader, so caching is optional and never required for a result.
     */
    private suspend fun <T> cached(
        key: String,
        ttlMs: Long,
        type: Type,
        loader: suspend () -> T,
    ): T {
        val cache = LocalApiCache.getOrNull()
        return if (cache != null) {
            // key, ttlMs and type are handed to the cache along with the loader, which the cache
            // may skip when it already holds an entry for the key.
            cache.fetch(key, ttlMs, type, loader)
        } else {
            loader()
        }
    }

    // Maps HTTP, network and other failures to SoftwareException; cancellation is rethrown.
    private inline fun <T> runCatchingNetwork(block: () -> T): Result<T> =
        try {
            // Because the function is inline, block is inlined into the suspend caller, which is
            // why a non-suspend lambda can still contain API calls.
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }

    /**
     * Builds the failure for a non-2xx response, preferring the server's JSON error text and
     * falling back to the HTTP status code.
     */
    private fun parseHttpError(e: HttpException): SoftwareException {
        // An OkHttp response body can be read only once, so this is the only place the error body
        // is consumed.
        val body = e.response()?.errorBody()?.string()
        if (!body.isNullOrBlank()) {
            // Malformed or non-JSON bodies are swallowed here, and the code falls through to the
            // generic status message.
            runCatching {
                gson.fromJson(body, ApiErrorResponse::class.java)
            }.getOrNull()?.let { err ->
                val message = err.error?.ifBlank { null }
                    ?: err.message?.ifBlank { null }
                if (!message.isNullOrBlank()) {
                    // The message comes from the error field, or from message when error is blank;
                    // the server's code is carried along with it.
                    return SoftwareException(message, err.code)
                }
            }
        }
        // For example, a 500 with an empty or unparsable body yields a message ending in the
        // status code 500.
        return SoftwareException("请求失败（${e.code()}）")
    }

    companion object {
        /**
         * PAGE_SIZE is the default limit for fetchSoftwareList, and therefore also the divisor for
         * its page and totalPages fallbacks.
         */
        const val PAGE_SIZE = 20
        /**
         * HOME_SECTION_SIZE is the default per-section limit for fetchSoftwareHome, and the limit
         * is part of its cache key.
         */
        const val HOME_SECTION_SIZE = 12
        const val COMMENT_PAGE_SIZE = 10
        const val REPLY_PAGE_SIZE = 8
        const val FILE_PAGE_SIZE = 20

        /**
         * Both type tokens are handed to the cache with each key as the payload type; they are
         * built once here instead of on every call.
         */
        private val categoriesType: Type =
            object : TypeToken<CachedCategoriesPayload>() {}.type

        private val softwareHomeType: Type =
            object : TypeToken<CachedSoftwareHomePayload>() {}.type

        /**
         * Decides whether another page exists, in order: the server flag, then offset against
         * total, then a full-page guess.
         */
        private fun resolveHasMore(
            explicit: Boolean?,
            offset: Int,
            itemCount: Int,
            total: Int?,
            limit: Int,
        ): Boolean =
            when {
                explicit != null -> explicit
                // For example, offset 40 with 5 items and total 45 gives 45 < 45, which is false,
                // so this is the last page.
                total != null -> offset + itemCount < total
                else -> itemCount >= limit
            }
    }
}
