package com.mz.game.data.repository

import com.mz.game.data.auth.AuthTokenHolder
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.data.remote.dto.AiMarketCardResponse
import com.mz.game.data.remote.dto.AiMarketDraftDto
import com.mz.game.data.remote.dto.AiMarketDraftResponse
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException

// Uploads images for AI market entries (a draft icon or a preview card) and maps the
// server reply to a Result.
class AiRepository {

    /**
     * 上传草稿图标。
     */
    suspend fun uploadMarketDraftIcon(
        id: String,
        file: File,
        mimeType: String,
        fileName: String
    ): Result<AiMarketDraftDto> = withContext(Dispatchers.IO) {
        try {
            // With no token, error() throws before any request is sent, and the catch below
            // returns it as a failure.
            val token = AuthTokenHolder.get() ?: error("请先登录后再上传图标")
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    fileName,
                    file.asRequestBody(mimeType.toMediaTypeOrNull())
                )
                .build()
            // The path is appended straight after currentBaseUrl(), so that base URL must end with
            // "/".
            val request = Request.Builder()
                .url("${RetrofitClient.currentBaseUrl()}api/ai/draft-market/$id/icon")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            // execute() blocks, which is why the whole body runs on Dispatchers.IO; use closes the
            // response.
            getImageUploadClient().newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // A body that is empty or is not valid JSON gives null here, not an exception.
                val parsed = runCatching {
                    RetrofitClient.gson.fromJson(raw, AiMarketDraftResponse::class.java)
                }.getOrNull()
                // A reply counts as success only with success true and a draft present. The
                // server's error text is used if there is one, otherwise the HTTP status code.
                if (parsed == null || !parsed.success || parsed.draft == null) {
                    error(parsed?.error ?: "图标上传失败（${response.code}）")
                }
                Result.success(parsed.draft)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates instead of turning into a failed
            // Result.
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 上传市场内容的预览图。
     */
    suspend fun uploadMarketPreview(
        id: String,
        file: File,
        mimeType: String,
        fileName: String
    ): Result<AiMarketCardDto> = withContext(Dispatchers.IO) {
        // Follows the same token, parsing and failure rules as uploadMarketDraftIcon.
        try {
            val token = AuthTokenHolder.get() ?: error("请先登录后再上传预览图")
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    fileName,
                    file.asRequestBody(mimeType.toMediaTypeOrNull())
                )
                .build()
            val request = Request.Builder()
                .url("${RetrofitClient.currentBaseUrl()}api/ai/market/$id/preview")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            getImageUploadClient().newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                val parsed = runCatching {
                    RetrofitClient.gson.fromJson(raw, AiMarketCardResponse::class.java)
                }.getOrNull()
                if (parsed == null || !parsed.success || parsed.card == null) {
                    error(parsed?.error ?: "预览图上传失败（${response.code}）")
                }
                Result.success(parsed.card)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            Result.failure(IllegalStateException(parseHttpError(e)))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
