package com.mz.game.data.repository

import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.home.HomeSection
import com.mz.game.feature.recommend.RecommendPlatformFilter
import com.mz.game.feature.recommend.filterByRecommendPlatform
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class SoftwareRepository {
    suspend fun fetchSoftwareHomeSectionForPlatform(
        section: HomeSection,
        platform: RecommendPlatformFilter,
        limit: Int,
        offset: Int,
    ): Result<SoftwareListPage> {
        return try {
            val page = if (platform == RecommendPlatformFilter.ALL) {
                fetchSoftwareHomeSection(section, limit, offset, null).getOrThrow()
            } else {
                val firstPage = fetchSoftwareHomeSection(
                    section = section,
                    limit = limit,
                    offset = offset,
                    platform = platform.apiValue,
                ).getOrThrow()
                val filtered = filterByRecommendPlatform(firstPage.items, platform)
                // Server-side platform filtering is accepted only when the page is empty or every
                // item passes the client filter; otherwise the page is rebuilt by scanning.
                if (firstPage.items.isEmpty() || filtered.size == firstPage.items.size) {
                    SoftwareListPage(
                        items = filtered,
                        total = firstPage.total,
                        hasMore = firstPage.hasMore,
                    )
                } else {
                    // The offset here counts filtered items, not API items, so the scan starts
                    // again at API offset 0.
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
            // Cancellation is rethrown so it is not reported as a failed result.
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
        val collected = mutableListOf<SoftwareDisplayItem>()
        var matchedSkipped = 0
        var apiOffset = 0
        val apiPageSize = 20
        var hasMore = true
        while (collected.size < limit && hasMore) {
            val page = fetchSoftwareHomeSection(
                section = section,
                limit = apiPageSize,
                offset = apiOffset,
                platform = platform.apiValue,
            ).getOrThrow()
            // An empty page ends the scan even if the server reported more, so the loop cannot run
            // forever.
            if (page.items.isEmpty()) {
                hasMore = false
                break
            }
            val matched = filterByRecommendPlatform(page.items, platform)
            for (item in matched) {
                if (matchedSkipped < filteredOffset) {
                    matchedSkipped++
                    continue
                }
                collected.add(item)
                if (collected.size >= limit) break
            }
            // Advances by raw items received, not by matches.
            apiOffset += page.items.size
            hasMore = page.hasMore
        }
        // A filled page reports more, even if the source is exhausted, so the next request may
        // come back empty.
        val resolvedHasMore = collected.size >= limit || hasMore
        return SoftwareListPage(
            items = collected,
            total = if (resolvedHasMore) {
                // Total is a lower bound: offset 20 with 10 collected and more pending gives 31.
                filteredOffset + collected.size + 1
            } else {
                filteredOffset + collected.size
            },
            hasMore = resolvedHasMore,
        )
    }

    companion object {
        private fun resolveHasMore(
            explicitHasMore: Boolean?,
            offset: Int,
            pageSize: Int,
            total: Int?,
            limit: Int,
        ): Boolean {
            // Explicit flag wins, then total (offset 40 + 20 < 60 is false), then a full page
            // means more.
            if (explicitHasMore != null) return explicitHasMore
            if (total != null) return offset + pageSize < total
            return pageSize >= limit
        }
    }
}
