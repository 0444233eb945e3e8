package com.mz.game.data.repository

import com.google.gson.Gson
import com.mz.game.data.local.cache.LocalApiCache
import com.mz.game.data.remote.ApiClient
import com.mz.game.data.remote.api.SoftwareApiService
import com.mz.game.data.remote.dto.ApiErrorResponse
import com.mz.game.data.remote.dto.CreateSoftwareSubmissionRequest
import com.mz.game.data.remote.dto.SoftwareDeleteResponse
import com.mz.game.data.remote.dto.SoftwareDetailResponse
import com.mz.game.data.remote.dto.SoftwareSubmissionResponse
import com.mz.game.domain.model.SoftwareDisplayItem
import java.io.IOException
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class SoftwareRepository(
    private val api: SoftwareApiService = ApiClient.softwareApi,
    private val gson: Gson = Gson()
) {
    companion object {
        private fun resolveHasMore(
            hasMore: Boolean?,
            offset: Int,
            count: Int,
            total: Int?,
            limit: Int,
        ): Boolean = when {
            // A non-null server hasMore always wins. Otherwise total decides: offset 20 plus count
            // 10 is not below total 30, so false. With neither, a full page is taken to mean more,
            // which can cost one empty request.
            hasMore != null -> hasMore
            total != null -> offset + count < total
            else -> count >= limit
        }
    }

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
        val res: SoftwareSubmissionResponse = api.updateSubmission(id, body)
        if (!res.success) error(res.error ?: "保存失败")
        res.message ?: "已保存修改"
    }

    suspend fun deleteSoftware(id: String): Result<String> = runCatchingNetwork {
        val res: SoftwareDeleteResponse = api.deleteSubmission(id)
        if (!res.success) error(res.error ?: "删除失败")
        res.message ?: "已删除"
    }

    private suspend fun <T> cached(
        key: String,
        ttlMs: Long,
        type: Type,
        loader: suspend () -> T,
    ): T {
        // Without a cache, loader runs on every call and key and ttlMs are ignored.
        val cache = LocalApiCache.getOrNull()
        return if (cache != null) {
            cache.fetch(key, ttlMs, type, loader)
        } else {
            loader()
        }
    }

    // Maps HTTP, network and other failures to SoftwareException; cancellation is rethrown.
    private inline fun <T> runCatchingNetwork(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
            // It must come before the Exception catch.
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            // The error() calls in the blocks throw IllegalStateException, so their server or
            // fallback text arrives here as the failure message.
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }

    private fun parseHttpError(e: HttpException): SoftwareException {
        val body = e.response()?.errorBody()?.string()
        if (!body.isNullOrBlank()) {
            // Malformed or non-JSON bodies give null and fall through to the status-code message.
            runCatching {
                gson.fromJson(body, ApiErrorResponse::class.java)
            }.getOrNull()?.let { err ->
                val message = err.error?.ifBlank { null }
                    ?: err.message?.ifBlank { null }
                if (!message.isNullOrBlank()) {
                    return SoftwareException(message, err.code)
                }
            }
        }
        return SoftwareException("请求失败（${e.code()}）")
    }
}
