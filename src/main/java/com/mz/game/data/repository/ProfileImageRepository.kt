/*
 * Uploads or resets a user's avatar and background images on the server and returns the parsed
 * auth response wrapped in a Result. The four public methods fix the kind path segment and
 * delegate to two private workers. The workers read the bearer token, build a multipart POST or a
 * DELETE against the current base URL, and pass it to one executor that checks the status and
 * parses the JSON. Network and other exceptions become AuthException failures instead of being
 * thrown to callers.
 */
package com.mz.game.data.repository

import com.mz.game.data.auth.AuthTokenHolder
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.dto.AuthResponse
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Defaults to the shared OkHttp client from RetrofitClient, and a different client can be passed
 * to the constructor.
 */
class ProfileImageRepository(
    private val client: OkHttpClient = RetrofitClient.sharedOkHttpClient
) {
    suspend fun uploadAvatar(file: File, mimeType: String, fileName: String): Result<AuthResponse> =
        uploadProfileImage(kind = "avatar", file = file, mimeType = mimeType, fileName = fileName)

    suspend fun uploadBackground(file: File, mimeType: String, fileName: String): Result<AuthResponse> =
        uploadProfileImage(kind = "background", file = file, mimeType = mimeType, fileName = fileName)

    suspend fun resetAvatar(): Result<AuthResponse> = resetProfileImage(kind = "avatar")

    suspend fun resetBackground(): Result<AuthResponse> = resetProfileImage(kind = "background")

    /**
     * Switches to Dispatchers.IO because executeAuthResponse makes a blocking network call.
     */
    private suspend fun uploadProfileImage(
        kind: String,
        file: File,
        mimeType: String,
        fileName: String
    ): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            // With no stored token, no request is sent and a failure is returned at once.
            val token = AuthTokenHolder.get()
                ?: return@withContext Result.failure(AuthException("请先登录后再上传图片"))
            // toMediaTypeOrNull gives null for a malformed mimeType, and the file part is then
            // sent without a content type.
            val body = file.asRequestBody(mimeType.toMediaTypeOrNull())
            val multipart = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, body)
                .build()
            val request = Request.Builder()
                .url("${RetrofitClient.currentBaseUrl()}api/auth/profile/$kind/upload")
                .header("Authorization", "Bearer $token")
                .post(multipart)
                .build()
            executeAuthResponse(request)
        } catch (e: IOException) {
            Result.failure(AuthException("图片上传网络错误"))
        } catch (e: Exception) {
            Result.failure(AuthException(e.message ?: "图片上传失败"))
        }
    }

    private suspend fun resetProfileImage(kind: String): Result<AuthResponse> = withContext(Dispatchers.IO) {
        try {
            val token = AuthTokenHolder.get()
                ?: return@withContext Result.failure(AuthException("请先登录后再操作"))
            val request = Request.Builder()
                .url("${RetrofitClient.currentBaseUrl()}api/auth/profile/$kind")
                .header("Authorization", "Bearer $token")
                .delete()
                .build()
            executeAuthResponse(request)
        } catch (e: IOException) {
            Result.failure(AuthException("网络错误"))
        } catch (e: Exception) {
            Result.failure(AuthException(e.message ?: "操作失败"))
        }
    }

    private fun executeAuthResponse(request: Request): Result<AuthResponse> {
        client.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                return Result.failure(AuthException("请求失败（${response.code}）"))
            }
            val data = RetrofitClient.gson.fromJson(bodyText, AuthResponse::class.java)
            // A reply with success true but no user still counts as a failure. The message falls
            // back from error to message to a generic text.
            return if (data.success && data.user != null) {
                Result.success(data)
            } else {
                Result.failure(AuthException(data.error ?: data.message ?: "操作失败"))
            }
        }
    }
}
