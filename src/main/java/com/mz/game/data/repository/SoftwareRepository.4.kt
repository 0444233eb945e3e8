package com.mz.game.data.repository

import com.mz.game.data.remote.api.SoftwareApiService
import com.mz.game.data.remote.dto.SoftwareRatingRequest
import com.mz.game.domain.model.SoftwareDisplayItem
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class SoftwareRepository(
    private val api: SoftwareApiService,
) {
    suspend fun fetchSoftwareDetail(id: String): Result<SoftwareDisplayItem> {
        return try {
            val response = api.getSoftwareDetail(id)
            // A success flag with a null item counts as failure. The server's error text is
            // preferred over the default.
            if (!response.success || response.item == null) {
                throw IllegalStateException(response.error ?: "获取软件详情失败")
            }
            val entity = SoftwareDisplayItem.fromDetail(response.item)
            // A detail that loads but is not publicly listed is still reported as a failure.
            if (!entity.isPubliclyListed()) {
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

    companion object {

        private fun resolveHasMore(
            explicit: Boolean?,
            offset: Int,
            itemCount: Int,
            total: Int?,
            limit: Int,
        ): Boolean {
            // An explicit server flag wins, then the total, then a full-page guess. With offset
            // 20, 10 items and total 30, 30 < 30 gives false. With no total, 10 items at limit 10
            // gives true, which can cost one extra empty fetch.
            explicit?.let { return it }
            if (total != null) return offset + itemCount < total
            return itemCount >= limit
        }
    }
}
