package com.mz.game.data.repository

import com.mz.game.data.auth.AuthTokenHolder
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.AiApiService
import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.data.remote.dto.AiCharacterResponse
import com.mz.game.data.remote.dto.AiPromptTagDto
import com.mz.game.data.remote.dto.AiPromptTagUpsertRequest
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.HttpException

/**
 * Each call returns a Result: cancellation and non-Exception throwables are rethrown so coroutine
 * cancellation still propagates, and Retrofit HttpExceptions become IllegalStateException with the
 * message from parseHttpError.
 */
class AiRepository(
    private val api: AiApiService
) {

    // ── 标签库 CRUD ────────────────────────────────────────────────────────
    suspend fun listTags(): Result<List<AiPromptTagDto>> = runCatching {
        val resp = api.listTags()
        if (!resp.success) throw IllegalStateException(resp.error ?: "加载标签失败")
        resp.tags
    }.fold(
        onSuccess = { Result.success(it) },
        onFailure = { e ->
            if (e is CancellationException || e !is Exception) throw e
            if (e is HttpException) {
                Result.failure(IllegalStateException(parseHttpError(e)))
            } else {
                Result.failure(e)
            }
        }
    )

    suspend fun upsertTag(request: AiPromptTagUpsertRequest): Result<String> = runCatching {
        val resp = api.upsertTag(request)
        if (!resp.success) throw IllegalStateException(resp.error ?: "保存标签失败")
        // A successful reply without an id yields an empty string, so callers cannot tell it apart
        // from a real id by null.
        resp.id ?: ""
    }.fold(
        onSuccess = { Result.success(it) },
        onFailure = { e ->
            if (e is CancellationException || e !is Exception) throw e
            if (e is HttpException) {
                Result.failure(IllegalStateException(parseHttpError(e)))
            } else {
                Result.failure(e)
            }
        }
    )

    suspend fun deleteTag(id: String): Result<Unit> = runCatching {
        val resp = api.deleteTag(id)
        if (!resp.success) throw IllegalStateException(resp.error ?: "删除标签失败")
        Unit
    }.fold(
        onSuccess = { Result.success(it) },
        onFailure = { e ->
            if (e is CancellationException || e !is Exception) throw e
            if (e is HttpException) {
                Result.failure(IllegalStateException(parseHttpError(e)))
            } else {
                Result.failure(e)
            }
        }
    )

    // ── 角色头像上传 ────────────────────────────────────────────────────────
    suspend fun uploadCharacterAvatar(
        id: String,
        file: File,
        mimeType: String,
        fileName: String
    ): Result<AiCharacterDto> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher because execute() below blocks the thread.
        runCatching {
            val token = AuthTokenHolder.get()
                ?: throw IllegalStateException("请先登录后再上传头像")
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    fileName,
                    file.asRequestBody(mimeType.toMediaTypeOrNull())
                )
                .build()

            // The path has no leading slash, so the base URL must end with "/".
            val url = RetrofitClient.currentBaseUrl() + "api/ai/characters/$id/avatar"
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()

            // execute() does not throw on non-2xx codes; success is decided from the JSON body,
            // and use closes the response.
            getImageUploadClient().newCall(request).execute().use { resp ->
                val json = resp.body?.string()
                // A missing or non-JSON body parses to null instead of throwing, so the fallback
                // message below applies.
                val parsed = runCatching {
                    RetrofitClient.gson.fromJson(json ?: "", AiCharacterResponse::class.java)
                }.getOrNull()
                if (parsed?.success == true && parsed.character != null) {
                    parsed.character
                } else {
                    // For example, a 413 with an unparseable body fails with a message that shows
                    // 413.
                    val err = parsed?.error ?: "头像上传失败（${resp.code}）"
                    throw IllegalStateException(err)
                }
            }
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e ->
                if (e is CancellationException || e !is Exception) throw e
                if (e is HttpException) {
                    Result.failure(IllegalStateException(parseHttpError(e)))
                } else {
                    Result.failure(e)
                }
            }
        )
    }

}
