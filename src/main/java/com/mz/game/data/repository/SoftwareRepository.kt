package com.mz.game.data.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mz.game.data.local.cache.CacheKeys
import com.mz.game.data.local.cache.CachedCategoriesPayload
import com.mz.game.data.local.cache.CachedSoftwareHomePayload
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.SoftwareApiService
import com.mz.game.data.remote.dto.SoftwareCategoryDto
import com.mz.game.domain.model.SoftwareDisplayItem
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class SoftwareRepository(
    private val api: SoftwareApiService = RetrofitClient.softwareApi,
    private val gson: Gson = Gson(),
) {

    suspend fun fetchCategories(): Result<List<SoftwareCategoryDto>> =
        try {
            val payload = cached(
                key = CacheKeys.categories(),
                // one day
                ttlMs = 86_400_000L,
                type = categoriesType,
            ) {
                val data = api.getCategories()
                if (!data.success) {
                    // error() throws IllegalStateException, which the generic catch turns into a
                    // failure carrying this message.
                    error(data.error ?: "获取分类失败")
                }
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

    suspend fun fetchSoftwareList(
        categoryId: String? = null,
        platform: String? = null,
        query: String? = null,
        limit: Int = PAGE_SIZE,
        offset: Int = 0,
    ): Result<SoftwareListPage> =
        try {
            val response = api.getSoftwareList(
                category = categoryId?.takeIf { it.isNotBlank() },
                platform = platform?.takeIf { it.isNotBlank() },
                search = query?.trim()?.takeIf { it.isNotBlank() },
                limit = limit,
                offset = offset,
            )
            if (!response.success) {
                error(response.error ?: "获取软件列表失败")
            }
            val items = response.items.orEmpty()
            // Without a server total, the count of this page stands in.
            val total = response.total ?: items.size
            // Uses the raw item count, before publiclyListed filtering, so paging follows what the
            // server returned.
            val hasMore = resolveHasMore(
                explicit = response.hasMore,
                offset = offset,
                itemCount = items.size,
                total = response.total,
                limit = limit,
            )
            // offset 40, limit 20 gives page 3; limit must be non-zero.
            val currentPage = response.page ?: (offset / limit + 1)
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

    companion object {
        const val PAGE_SIZE = 20
        const val HOME_SECTION_SIZE = 12
        const val COMMENT_PAGE_SIZE = 10
        const val REPLY_PAGE_SIZE = 8
        const val FILE_PAGE_SIZE = 20

        private val categoriesType: Type =
            object : TypeToken<CachedCategoriesPayload>() {}.type

        private val softwareHomeType: Type =
            object : TypeToken<CachedSoftwareHomePayload>() {}.type

        private fun resolveHasMore(
            explicit: Boolean?,
            offset: Int,
            itemCount: Int,
            total: Int?,
            limit: Int,
        ): Boolean =
            when {
                // An explicit server flag wins, then the total, else a full page is taken to mean
                // more may follow. Example: offset 20, 20 items, total 45 gives true.
                explicit != null -> explicit
                total != null -> offset + itemCount < total
                else -> itemCount >= limit
            }
    }

}
