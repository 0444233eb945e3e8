package com.mz.game.data.repository

import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.AiApiService
import com.mz.game.data.remote.dto.AiNanoBananaSettingsDto
import com.mz.game.data.remote.dto.AiNanoBananaSettingsUpsertRequest
import com.mz.game.data.remote.dto.AiRunRequest
import com.mz.game.data.remote.dto.AiSimpleResponse
import com.mz.game.data.remote.dto.AiWorkflowDto
import com.mz.game.data.remote.dto.AiWorkflowListResponse
import com.mz.game.data.remote.dto.AiWorkflowUpsertRequest
import com.mz.game.data.remote.dto.ApiErrorResponse
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class AiRepository(
    private val api: AiApiService = RetrofitClient.aiApiService
) {
    data class CreditStatusResult(
        val status: String,
        val funded: Boolean,
        val balanceCredits: Long,
        val orderId: String,
        val packageId: String,
        val quotedCredits: Long,
        val priceCny: Double,
        val currency: String
    )

    data class WechatPaymentOrderResult(
        val orderId: String,
        val packageId: String,
        val quotedCredits: Long,
        val priceCny: Double,
        val currency: String,
        val expiresAt: Long,
        val codeUrl: String
    )

    suspend fun run(
        app: String,
        actionCode: String,
        variables: Map<String, String>,
        model: String? = null,
        vendorId: String? = null,
        spaceId: String? = null,
        userId: String? = null,
        includeReasoning: Boolean? = null
    ): Result<String> = runCatchingApi {
        val response = api.run(
            AiRunRequest(
                app = app,
                actionCode = actionCode,
                variables = variables,
                model = model,
                vendorId = vendorId,
                spaceId = spaceId,
                userId = userId,
                includeReasoning = includeReasoning
            )
        )
        /**
         * success=false with a null error still fails, using the fixed default text.
         */
        if (!response.success) {
            val msg = response.error ?: "AI请求失败"
            throw IllegalStateException(msg)
        }
        response.text
    }

    suspend fun listWorkflows(): Result<List<AiWorkflowDto>> = runCatchingApi {
        val response = api.listWorkflows()
        if (!response.success) {
            val msg = response.error ?: "加载工作流失败"
            throw IllegalStateException(msg)
        }
        response.workflows
    }

    suspend fun upsertWorkflow(request: AiWorkflowUpsertRequest): Result<String> = runCatchingApi {
        val response = api.upsertWorkflow(request)
        if (!response.success) {
            val msg = response.error ?: "保存工作流失败"
            throw IllegalStateException(msg)
        }
        // A missing id becomes "" rather than a failure.
        response.id.orEmpty()
    }

    suspend fun deleteWorkflow(id: String): Result<Unit> = runCatchingApi {
        val response = api.deleteWorkflow(id)
        if (!response.success) {
            val msg = response.error ?: "删除工作流失败"
            throw IllegalStateException(msg)
        }
    }

    suspend fun getNanoBananaSettings(): Result<AiNanoBananaSettingsDto> = runCatchingApi {
        val response = api.getNanoBananaSettings()
        if (!response.success) {
            val msg = response.error ?: "加载NanoBanana设置失败"
            throw IllegalStateException(msg)
        }
        // success=true with null settings is still reported as a failure.
        response.settings ?: throw IllegalStateException("NanoBanana设置为空")
    }

    suspend fun upsertNanoBananaSettings(
        request: AiNanoBananaSettingsUpsertRequest
    ): Result<AiNanoBananaSettingsDto> = runCatchingApi {
        val response = api.upsertNanoBananaSettings(request)
        if (!response.success) {
            val msg = response.error ?: "保存NanoBanana设置失败"
            throw IllegalStateException(msg)
        }
        response.settings ?: throw IllegalStateException("NanoBanana设置为空")
    }

    // Cancellation is rethrown; HTTP errors become failures carrying the server's error text.
    private inline fun <T> runCatchingApi(block: () -> T): Result<T> {
        // Because this function is inline, the block can call suspend API methods from the
        // suspending caller without being a suspend lambda itself.
        return try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun parseHttpError(e: HttpException): String {
        // An error body can be read only once, so it is read a single time here and reused.
        val raw = e.response()?.errorBody()?.string()
        if (!raw.isNullOrBlank()) {
            // A body that is not valid JSON yields null instead of throwing, and the code falls
            // through to the generic message.
            val parsed = runCatching {
                RetrofitClient.gson.fromJson(raw, ApiErrorResponse::class.java)
            }.getOrNull()
            // A non-blank "error" wins over "message", and blank strings count as absent.
            val message = parsed?.error?.takeIf { it.isNotBlank() } ?: parsed?.message?.takeIf { it.isNotBlank() }
            if (!message.isNullOrBlank()) return message
        }
        // The last fallback carries the status code, e.g. a 502 becomes "请求失败（502）".
        return e.message?.takeIf { it.isNotBlank() } ?: "请求失败（${e.code()}）"
    }
}
