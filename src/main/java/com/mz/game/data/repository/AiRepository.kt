package com.mz.game.data.repository

import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.AiApiService
import com.mz.game.data.remote.dto.AiConversationDto
import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.remote.dto.AiSaveConversationRequest
import com.mz.game.data.remote.dto.AiStatusDto
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.HttpException

/**
 * The default service comes from the shared Retrofit client, and callers can pass another one
 * instead.
 */
class AiRepository(
    private val api: AiApiService = RetrofitClient.aiApi,
) {
    private val imageUploadClient: OkHttpClient by lazy {
        RetrofitClient.sharedOkHttpClient.newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .callTimeout(150, TimeUnit.SECONDS)
            .build()
    }

    // Cancellation is rethrown; HTTP errors become a readable message; other exceptions become a failure.
    suspend fun status(): Result<AiStatusDto> = try {
        val response = api.getStatus()
        // A success flag with no payload also counts as a failure. The fixed message is used only
        // when the server sends no error text.
        if (!response.success || response.ai == null) {
            throw IllegalStateException(response.error ?: "获取 AI 状态失败")
        }
        Result.success(response.ai)
    } catch (throwable: CancellationException) {
        // This catch must stay ahead of the Exception catch below, which would otherwise turn
        // coroutine cancellation into a failed Result.
        throw throwable
    } catch (throwable: HttpException) {
        Result.failure(IllegalStateException(parseHttpError(throwable)))
    } catch (throwable: Exception) {
        Result.failure(throwable)
    }

    suspend fun listConversations(): Result<List<AiConversationSummaryDto>> = try {
        val response = api.listConversations()
        if (!response.success) {
            throw IllegalStateException(response.error ?: "加载对话失败")
        }
        // The home cache is refreshed only after a successful response, so a failed load keeps the
        // previous list. An empty list still replaces it.
        Result.success(response.conversations.also { AiConversationHomeCache.put(it) })
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: HttpException) {
        Result.failure(IllegalStateException(parseHttpError(throwable)))
    } catch (throwable: Exception) {
        Result.failure(throwable)
    }

    suspend fun createConversation(request: AiSaveConversationRequest): Result<AiConversationDto> = try {
        val response = api.createConversation(request)
        // As in status(), a missing conversation fails even when success is true.
        if (!response.success || response.conversation == null) {
            throw IllegalStateException(response.error ?: "创建对话失败")
        }
        Result.success(response.conversation)
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: HttpException) {
        Result.failure(IllegalStateException(parseHttpError(throwable)))
    } catch (throwable: Exception) {
        Result.failure(throwable)
    }

    suspend fun getConversation(id: String): Result<AiConversationDto> = try {
        val response = api.getConversation(id)
        if (!response.success || response.conversation == null) {
            throw IllegalStateException(response.error ?: "加载对话失败")
        }
        Result.success(response.conversation)
    } catch (throwable: CancellationException) {
        throw throwable
    } catch (throwable: HttpException) {
        Result.failure(IllegalStateException(parseHttpError(throwable)))
    } catch (throwable: Exception) {
        Result.failure(throwable)
    }

}
