package com.mz.game.data.repository

import com.google.gson.reflect.TypeToken
import com.mz.game.data.local.cache.CacheKeys
import com.mz.game.data.local.cache.CachedSoftwareHomePayload
import com.mz.game.data.remote.api.SoftwareApiService
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.home.HomeSection
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class SoftwareRepository(
    private val api: SoftwareApiService,
) {
    suspend fun fetchSoftwareHome(
        limit: Int = 6,
        platform: String? = null,
    ): Result<SoftwareHomeSections> {
        return runCatching {
            // A blank platform is treated as null, so it shares the cache key and request of no
            // platform.
            val normalizedPlatform = platform?.takeIf { it.isNotBlank() }
            val cacheKey = CacheKeys.softwareHome(limit, normalizedPlatform)
            val payload = cached(
                key = cacheKey,
                // One day
                ttlMs = 86_400_000L,
                type = softwareHomeType,
            ) {
                val response = api.getSoftwareHome(limit = limit, platform = normalizedPlatform)
                // Throwing sends an unsuccessful response through the same failure mapping,
                // keeping the server's message when present.
                if (!response.success) {
                    throw IllegalStateException(response.error ?: "获取首页数据失败")
                }
                CachedSoftwareHomePayload(
                    pinned = response.pinned.orEmpty(),
                    mostLiked = response.mostLiked.orEmpty(),
                    topRated = response.topRated.orEmpty(),
                    latest = response.latest.orEmpty(),
                )
            }
            payload.toSections()
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { error ->
                when (error) {
                    is CancellationException -> throw error
                    is HttpException -> Result.failure(parseHttpError(error))
                    is IOException -> Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
                    // Throwables that are not Exceptions, such as Errors, are rethrown rather than
                    // turned into a failed Result.
                    !is Exception -> throw error
                    else -> Result.failure(SoftwareException(error.message ?: "操作失败"))
                }
            },
        )
    }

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
            // Paging counts use the unfiltered items, before publiclyListed drops any.
            val items = payload.items.orEmpty()
            SoftwareListPage(
                items = SoftwareDisplayItem.publiclyListed(items.map(SoftwareDisplayItem::fromListItem)),
                total = payload.total ?: items.size,
                hasMore = resolveHasMore(
                    explicitHasMore = payload.hasMore,
                    offset = offset,
                    fetchedCount = items.size,
                    total = payload.total,
                    requestedLimit = limit,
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

    companion object {
        /**
         * Keeps the full generic type so cached JSON can be read back as
         * CachedSoftwareHomePayload.
         */
        private val softwareHomeType = object : TypeToken<CachedSoftwareHomePayload>() {}.type

        private fun resolveHasMore(
            explicitHasMore: Boolean?,
            offset: Int,
            fetchedCount: Int,
            total: Int?,
            requestedLimit: Int,
        ): Boolean {
            // An explicit server flag always wins. Without a total, a page that fills the
            // requested limit is taken to mean more may follow.
            return when {
                explicitHasMore != null -> explicitHasMore
                // With no flag but a total, more exists while the end of this page is short of it.
                // For example, offset 20 plus 20 fetched is 40, and 40 < 45 gives true.
                total != null -> offset + fetchedCount < total
                else -> fetchedCount >= requestedLimit
            }
        }
    }
}
