package com.mz.game.data.repository

import com.mz.game.data.remote.api.SoftwareApiService
import com.mz.game.domain.model.SoftwareDisplayItem
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class SoftwareRepository(private val api: SoftwareApiService,) {

    suspend fun addSoftwareFavorite(id: String): Result<Boolean> = try {
        val resp = api.addSoftwareFavorite(id)
        // error() throws IllegalStateException, which the final catch turns into a failure
        // carrying this message.
        if (!resp.success) error(resp.error ?: "收藏失败")
        Result.success(resp.favorited)
    } catch (e: CancellationException) {
        // Rethrow so coroutine cancellation propagates instead of becoming a failure Result; this
        // catch must stay ahead of the general Exception catch.
        throw e
    } catch (e: HttpException) {
        Result.failure(parseHttpError(e))
    } catch (e: IOException) {
        Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
    } catch (e: Exception) {
        Result.failure(SoftwareException(e.message ?: "操作失败"))
    }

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

    suspend fun fetchFavoriteGames(
        limit: Int = 20,
        offset: Int = 0,
    ): Result<SoftwareListPage> = try {
        val resp = api.getMyFavorites(limit, offset)
        if (!resp.success) error(resp.error ?: "获取收藏列表失败")
        // Missing items read as an empty page rather than a failure.
        val rawItems = resp.items.orEmpty()
        val total = resp.total ?: rawItems.size
        // Counts use the unfiltered page, so hasMore is unaffected when publiclyListed drops
        // items; e.g. offset 20, 15 items, total 40 gives 35 < 40, true.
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

    companion object {
        // Uses the server's flag if present, else the total, else whether a full page came back.
        private fun resolveHasMore(
            explicit: Boolean?,
            offset: Int,
            itemCount: Int,
            total: Int?,
            limit: Int,
        ): Boolean {
            if (explicit != null) return explicit
            if (total != null) return offset + itemCount < total
            return itemCount >= limit
        }
    }
}
