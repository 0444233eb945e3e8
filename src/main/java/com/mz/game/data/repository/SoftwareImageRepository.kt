/*
 * Uploads an image as a multipart form to the backend software image endpoint using the stored
 * bearer token, and returns the parsed response as a Result. uploadImage runs on the IO dispatcher
 * and calls uploadImageOnce up to three times, stopping early when shouldRetry judges the error
 * not transient. uploadImageOnce reports its failures as a failed Result holding a
 * SoftwareException instead of throwing.
 */
package com.mz.game.data.repository

import com.mz.game.data.auth.AuthTokenHolder
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.dto.SoftwareImageUploadResponse
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 软件编辑：上传图片到后端存储。
 *
 * 网络不稳定时自动重试；单次请求超时较长。
 */
class SoftwareImageRepository(
    private val client: OkHttpClient = uploadClient,
) {

    suspend fun uploadImage(
        file: File,
        mimeType: String,
        fileName: String,
    ): Result<SoftwareImageUploadResponse> = withContext(Dispatchers.IO) {
        var lastError: SoftwareException? = null
        // Backoff grows linearly: it waits 600 ms after the first failure and 1200 ms after the
        // second, and a third failure is returned without waiting.
        repeat(MAX_ATTEMPTS) { attempt ->
            val result = uploadImageOnce(file, mimeType, fileName)
            if (result.isSuccess) return@withContext result
            lastError = result.exceptionOrNull() as? SoftwareException
                ?: SoftwareException(result.exceptionOrNull()?.message ?: "图片上传失败")
            if (!shouldRetry(result) || attempt == MAX_ATTEMPTS - 1) {
                return@withContext result
            }
            delay(RETRY_DELAY_MS * (attempt + 1))
        }
        Result.failure(lastError ?: SoftwareException("图片上传失败"))
    }

    /**
     * Retries on a raw IOException or on transient-looking messages. "网络" matches the
     * network-error text from uploadImageOnce, and "（5" matches the fallback status text for 5xx
     * codes, e.g. "图片上传失败（503）". A 5xx reply whose server message contains neither pattern is not
     * retried.
     */
    private fun shouldRetry(result: Result<*>): Boolean {
        val e = result.exceptionOrNull() ?: return false
        if (e is java.io.IOException) return true
        val msg = e.message.orEmpty()
        return msg.contains("网络") || msg.contains("（5")
    }

    private fun uploadImageOnce(
        file: File,
        mimeType: String,
        fileName: String,
    ): Result<SoftwareImageUploadResponse> {
        return try {
            // A missing token fails at once, and its message matches neither retry pattern, so
            // uploadImage does not retry it.
            val token = AuthTokenHolder.get()
                ?: return Result.failure(SoftwareException("请先登录后再上传图片"))
            val fileBody = file.asRequestBody(mimeType.toMediaTypeOrNull())
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, fileBody)
                .build()
            val request = Request.Builder()
                .url(RetrofitClient.currentBaseUrl() + "api/user/software/images/upload")
                .header("Authorization", "Bearer $token")
                .post(body)
                .build()
            // The body is read and parsed even for error statuses, so the server's error or detail
            // field can become the message; use closes the response afterwards.
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                val parsed = runCatching {
                    RetrofitClient.gson.fromJson(text, SoftwareImageUploadResponse::class.java)
                }.getOrNull()
                when {
                    !resp.isSuccessful -> {
                        val msg = parsed?.error ?: parsed?.detail
                        ?: "图片上传失败（${resp.code}）"
                        Result.failure(SoftwareException(msg))
                    }
                    // A 2xx reply still counts as a failure unless success is true and a non-blank
                    // key is present.
                    parsed == null || !parsed.success || parsed.key.isNullOrBlank() ->
                        Result.failure(
                            SoftwareException(parsed?.error ?: parsed?.detail ?: "图片上传失败"),
                        )
                    else -> Result.success(parsed)
                }
            }
        } catch (e: java.io.IOException) {
            Result.failure(SoftwareException("图片上传网络错误，请检查网络后重试"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "图片上传失败"))
        }
    }

    private companion object {
        const val MAX_ATTEMPTS = 3
        const val RETRY_DELAY_MS = 600L

        /**
         * Built once, on first use, from the shared client with its other settings kept, but with
         * longer timeouts for slow uploads.
         */
        val uploadClient: OkHttpClient by lazy {
            RetrofitClient.sharedOkHttpClient.newBuilder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
            .build()
        }
    }
}
