package com.mz.game.data.repository

import com.mz.game.data.remote.api.AiApiService
import com.mz.game.data.remote.dto.AiCreditResponse
import com.mz.game.data.remote.dto.AiGraphBulkRequest
import com.mz.game.data.remote.dto.AiGraphResponse
import com.mz.game.data.remote.dto.AiSaveConversationRequest
import com.mz.game.data.remote.dto.AiSimpleResponse
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * AI 相关仓库：对话、额度与图谱接入。
 */
class AiRepository {

    private val api: AiApiService = ApiClient.aiService

    /**
     * 上传当前对话快照。
     * HTTP 错误与其他异常统一包装为 Result.failure，取消异常继续抛出。
     */
    suspend fun saveConversation(
        id: String,
        request: AiSaveConversationRequest
    ): Result<Unit> {
        return try {
            val resp = api.saveConversation(id, request)
            // A response with success false is thrown here and caught by catch Exception below, so
            // it also becomes Result.failure. A null error falls back to the fixed message.
            if (!resp.success) throw IllegalStateException(resp.error ?: "保存对话失败")
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates. This catch must stay ahead of
            // catch Exception, which would otherwise turn cancellation into a failure result.
            throw e
        } catch (e: HttpException) {
            // Only the message from parseHttpError is kept; the HttpException is not attached as
            // the cause.
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 删除指定对话。 */
    suspend fun deleteConversation(id: String): Result<Unit> {
        return try {
            val resp = api.deleteConversation(id)
            if (!resp.success) throw IllegalStateException(resp.error ?: "删除对话失败")
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Same order as in saveConversation: cancellation must be rethrown before the generic
            // catch.
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 查询 AI 额度。 */
    suspend fun credit(): Result<AiCreditResponse> {
        return try {
            val resp = api.getCredit()
            if (!resp.success) throw IllegalStateException(resp.error ?: "获取额度失败")
            // On success the whole response object is returned.
            Result.success(resp)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 拉取图谱；query 为 null 或空白时按 null 传给接口 */
    suspend fun listGraph(query: String? = null, limit: Int = 50): Result<AiGraphResponse> {
        return try {
            val resp = api.listGraph(query?.ifBlank { null }, limit)
            if (!resp.success) throw IllegalStateException(resp.error ?: "加载图谱失败")
            Result.success(resp)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** 批量写入图谱。 */
    suspend fun bulkGraph(request: AiGraphBulkRequest): Result<Unit> {
        return try {
            val resp = api.bulkGraph(request)
            if (!resp.success) throw IllegalStateException(resp.error ?: "写入图谱失败")
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
