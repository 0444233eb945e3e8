/*
 * Wraps the authentication and profile endpoints of a remote API in suspend functions that return
 * Result values instead of throwing. Every public method runs its work inside runAuthCall, which
 * turns business errors, HTTP errors, network errors and other exceptions into AuthException
 * failures, and which can drop the stored session through SessionManager on a 401. Login and
 * register store the returned token and expiry in SessionManager before mapping the user. Profile
 * changes map the user the server returns, together with the caller's current password. Image
 * uploads and resets go through ProfileImageRepository, whose failures are unwrapped and then
 * mapped the same way.
 */
package com.mz.game.data.repository

import android.util.Log

import com.google.gson.Gson
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.local.toLoggedInUserEntity
import com.mz.game.data.local.toSessionUserEntity
import com.mz.game.data.local.cache.LocalApiCache
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.AuthApiService
import com.mz.game.data.remote.dto.ApiErrorResponse
import com.mz.game.data.remote.dto.AuthResponse
import com.mz.game.data.remote.dto.ChangeEmailRequest
import com.mz.game.data.remote.dto.ChangePasswordRequest
import com.mz.game.data.remote.dto.LoginRequest
import com.mz.game.data.remote.dto.RegisterRequest
import com.mz.game.data.remote.dto.ResetPasswordRequest
import com.mz.game.data.remote.dto.SendCodeRequest
import com.mz.game.data.remote.dto.SendCodeResponse
import com.mz.game.data.remote.dto.UpdateBioRequest
import com.mz.game.data.remote.dto.UpdateProfileRequest

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException

import retrofit2.HttpException

/**
 * The defaults are the shared Retrofit auth service, a new ProfileImageRepository and a plain
 * Gson, and each can be replaced by the caller. The one Gson instance both logs responses and
 * parses HTTP error bodies.
 */
class AuthRepository(
    private val api: AuthApiService = RetrofitClient.authApi,
    private val profileImageRepository: ProfileImageRepository = ProfileImageRepository(),
    private val gson: Gson = Gson()
) {
    /**
     * A 401 here leaves the session alone, since sending a code does not rely on being logged in.
     * A successful response with no message still yields a fixed confirmation text as the Result
     * value.
     */
    suspend fun sendVerificationCode(
        email: String,
        purpose: String? = null
    ): Result<String> = runAuthCall("send-code", clearSessionOn401 = false) {
        val response = api.sendCode(SendCodeRequest(email = email, purpose = purpose))
        logResponse("send-code", response)
        ensureSendCodeSuccess(response)
        response.message ?: "验证码已发送"
    }

    /**
     * A response with success false becomes an AuthException built from the response. A successful
     * one goes to mapAuthResponse, which saves the session and passes the password on to
     * toLoggedInUserEntity.
     */
    suspend fun login(account: String, password: String): Result<UserEntity> = runAuthCall(
        endpoint = "login",
        clearSessionOn401 = false
    ) {
        val response = api.login(
            LoginRequest(
                account = account,
                password = password
            )
        )
        logResponse("login", response)
        if (!response.success) {
            throw response.toAuthException()
        }
        mapAuthResponse(response, password)
    }

    /**
     * Once the server accepts the code, registration follows the same path as login, so a
     * successful call also leaves a saved session.
     */
    suspend fun register(
        email: String,
        username: String,
        password: String,
        code: String
    ): Result<UserEntity> = runAuthCall(
        endpoint = "register",
        clearSessionOn401 = false
    ) {
        val response = api.register(
            RegisterRequest(
                email = email,
                username = username,
                password = password,
                code = code
            )
        )
        logResponse("register", response)
        if (!response.success) {
            throw response.toAuthException()
        }
        mapAuthResponse(response, password)
    }

    /**
     * This reuses ensureSendCodeSuccess, so its error text follows the same error, then message,
     * then fallback order as sending a code.
     */
    suspend fun resetPassword(
        email: String,
        code: String,
        newPassword: String
    ): Result<String> = runAuthCall("reset-password", clearSessionOn401 = false) {
        val response = api.resetPassword(
            ResetPasswordRequest(
                email = email,
                code = code,
                newPassword = newPassword
            )
        )
        logResponse("reset-password", response)
        ensureSendCodeSuccess(response)
        response.message ?: "密码已重置，请使用新密码登录"
    }

    /**
     * Fails at once, with no network call, when SessionManager holds no session. Otherwise the 401
     * flag keeps its default, so a token the server rejects also clears the local session. The
     * empty default for cachedPassword is passed unchanged into the entity mapping.
     */
    suspend fun validateSession(cachedPassword: String = ""): Result<UserEntity> {
        if (!SessionManager.hasSession()) {
            return Result.failure(AuthException("本地无有效会话。"))
        }
        return runAuthCall("me") {
            val response = api.getMe()
            logResponse("me", response)
            if (!response.success) {
                throw response.toAuthException()
            }
            response.user?.toSessionUserEntity(cachedPassword)
                ?: throw AuthException("会话响应缺少用户信息。")
        }
    }

    suspend fun logout(): Result<Unit> = runAuthCall(
        endpoint = "logout",
        clearSessionOn401 = true
    ) {
        // A failing or offline logout request is swallowed here, so the local session and cache
        // are still cleared afterwards.
        runCatching { api.logout() }
        SessionManager.clearSession()
        // clearAll runs only when getOrNull returns a cache instance.
        LocalApiCache.getOrNull()?.clearAll()
    }

    suspend fun updateNickname(
        nickname: String,
        currentPassword: String
    ): Result<UserEntity> = runAuthCall("profile") {
        // The entity is built from the user the server returns, not from the arguments. A response
        // that succeeds but carries no user still fails.
        val response = api.updateProfile(UpdateProfileRequest(nickname = nickname))
        logResponse("profile", response)
        if (!response.success) {
            throw response.toAuthException()
        }
        (response.user ?: throw AuthException("更新响应缺少用户信息。"))
            .toSessionUserEntity(currentPassword)
    }

    suspend fun updateBio(
        bio: String,
        currentPassword: String
    ): Result<UserEntity> = runAuthCall("profile-bio") {
        // Whitespace is trimmed before sending, so a bio made only of spaces is sent as an empty
        // string.
        val response = api.updateProfileBio(
            UpdateBioRequest(
                bio = bio.trim()
            )
        )
        logResponse("profile-bio", response)
        if (!response.success) {
            throw response.toAuthException()
        }
        (response.user ?: throw AuthException("更新响应缺少用户信息。"))
            .toSessionUserEntity(currentPassword)
    }

    suspend fun uploadAvatar(
        file: File,
        mimeType: String,
        fileName: String,
        currentPassword: String
    ): Result<UserEntity> = runAuthCall("profile-avatar-upload") {
        // getOrThrow rethrows the failure ProfileImageRepository reported, so runAuthCall maps it
        // as it would a direct call. There is no success check after it; only a missing user makes
        // a returned response fail.
        val response = profileImageRepository.uploadAvatar(file, mimeType, fileName).getOrThrow()
        logResponse("profile-avatar-upload", response)
        val user = response.user
            ?.toSessionUserEntity(currentPassword)
            ?: throw AuthException("更新响应缺少用户信息。")
        user
    }

    suspend fun uploadBackground(
        file: File,
        mimeType: String,
        fileName: String,
        currentPassword: String
    ): Result<UserEntity> = runAuthCall("profile-background-upload") {
        // Same flow as uploadAvatar, against the background upload of ProfileImageRepository.
        val response = profileImageRepository.uploadBackground(file, mimeType, fileName).getOrThrow()
        logResponse("profile-background-upload", response)
        val user = response.user
            ?.toSessionUserEntity(currentPassword)
            ?: throw AuthException("更新响应缺少用户信息。")
        user
    }

    suspend fun resetAvatar(currentPassword: String): Result<UserEntity> = runAuthCall("profile-avatar-reset") {
        // Same unwrap-and-map flow as the uploads, with no file involved.
        val response = profileImageRepository.resetAvatar().getOrThrow()
        logResponse("profile-avatar-reset", response)
        val user = response.user
            ?.toSessionUserEntity(currentPassword)
            ?: throw AuthException("更新响应缺少用户信息。")
        user
    }

    suspend fun resetBackground(currentPassword: String): Result<UserEntity> = runAuthCall("profile-background-reset") {
        val response = profileImageRepository.resetBackground().getOrThrow()
        logResponse("profile-background-reset", response)
        val user = response.user
            ?.toSessionUserEntity(currentPassword)
            ?: throw AuthException("更新响应缺少用户信息。")
        user
    }

    suspend fun changeEmail(
        newEmail: String,
        code: String,
        currentPassword: String
    ): Result<UserEntity> = runAuthCall("change-email") {
        val response = api.changeEmail(
            ChangeEmailRequest(
                newEmail = newEmail,
                code = code
            )
        )
        logResponse("change-email", response)
        if (!response.success) {
            throw response.toAuthException()
        }
        (response.user ?: throw AuthException("更新响应缺少用户信息。"))
            .toSessionUserEntity(currentPassword)
    }

    suspend fun changePassword(
        oldPassword: String,
        newPassword: String
    ): Result<Unit> = runAuthCall("change-password") {
        val response = api.changePassword(
            ChangePasswordRequest(
                oldPassword = oldPassword,
                newPassword = newPassword
            )
        )
        logResponse("change-password", response)
        if (!response.success) {
            throw response.toAuthException()
        }
        // The session is revoked only after the server confirms the change, so a rejected change
        // leaves it untouched.
        SessionManager.revokeSession()
    }

    /**
     * All three fields are checked before saveSession, so a response missing any one of them
     * throws without touching the stored session. A blank token counts as missing: a token of two
     * spaces fails takeIf and throws.
     */
    private fun mapAuthResponse(response: AuthResponse, password: String): UserEntity {
        val token = response.token?.takeIf { it.isNotBlank() }
            ?: throw AuthException("登录响应缺少 token。")
        val expiresAt = response.expiresAt
            ?: throw AuthException("登录响应缺少 expiresAt。")
        val user = response.user ?: throw AuthException("登录响应缺少用户信息。")
        SessionManager.saveSession(token, expiresAt)
        return user.toLoggedInUserEntity(password)
    }

    /**
     * The error text is chosen in the order error, then message, then fallback. For example,
     * success false with error null and a message set throws that message.
     */
    private fun ensureSendCodeSuccess(response: SendCodeResponse) {
        if (!response.success) {
            throw AuthException(response.error ?: response.message ?: "验证码发送失败，请稍后重试。")
        }
    }

    /**
     * Because it is inline, block can call suspend functions of the calling method. Catch order
     * matters here. CancellationException is an Exception subtype, so it must be rethrown before
     * the generic branch or coroutine cancellation would become a failure. AuthException must also
     * come before Exception so that its message is kept as is.
     */
    private inline fun <T> runAuthCall(
        endpoint: String,
        clearSessionOn401: Boolean = true,
        block: () -> T
    ): Result<T> {
        return try {
            Result.success(block())
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: AuthException) {
            Log.w(LOG_TAG, "[$endpoint] business error: ${exception.message}")
            Result.failure(exception)
        } catch (exception: HttpException) {
            // Only a 401 with clearSessionOn401 true drops the session. A 403, or a 401 from
            // login, becomes an error but leaves SessionManager alone.
            if (exception.code() == 401 && clearSessionOn401) {
                SessionManager.handleUnauthorized()
            }
            val mapped = parseHttpError(exception)
            Log.w(LOG_TAG, "[$endpoint] http ${exception.code()}: $mapped")
            Result.failure(mapped)
        } catch (exception: IOException) {
            // The caller sees only a generic network message; the original cause goes only to the
            // log.
            Log.e(LOG_TAG, "[$endpoint] network error", exception)
            Result.failure(AuthException("网络异常，请检查连接后重试。"))
        } catch (exception: Exception) {
            Log.e(LOG_TAG, "[$endpoint] unexpected error", exception)
            // Any other exception keeps its own message, or the fallback text when that message is
            // null.
            Result.failure(AuthException(exception.message ?: "请求失败，请稍后重试。"))
        }
    }

    private fun parseHttpError(exception: HttpException): AuthException {
        // The error body stream can be read only once, so it is kept in rawBody. A missing or
        // blank body, for example a 502 with nothing in it, yields a message that carries only the
        // status code 502.
        val rawBody = exception.response()?.errorBody()?.string()
        if (rawBody.isNullOrBlank()) {
            return AuthException("请求失败（${exception.code()}）。")
        }
        Log.d(LOG_TAG, "[http-error] raw body: $rawBody")
        // ApiErrorResponse is tried first. AuthResponse is parsed only if that attempt throws or
        // returns null, and a body that fits neither falls through to the status-code message.
        val apiError = runCatching {
            gson.fromJson(rawBody, ApiErrorResponse::class.java)
        }.getOrNull()
        if (apiError != null) {
            return apiError.toAuthException("请求失败（${exception.code()}）。")
        }
        val authResponse = runCatching {
            gson.fromJson(rawBody, AuthResponse::class.java)
        }.getOrNull()
        if (authResponse != null) {
            return authResponse.toAuthException()
        }
        return AuthException("请求失败（${exception.code()}）。")
    }

    private fun logResponse(endpoint: String, response: Any?) {
        // Only a top-level token field is removed; nested fields are logged unchanged. A null
        // response becomes a JSON null and is logged as is.
        val json = gson.toJsonTree(response)
        // Session tokens must not end up in the log
        if (json.isJsonObject) {
            json.asJsonObject.remove("token")
        }
        Log.d(LOG_TAG, "[$endpoint] response: ${gson.toJson(json)}")
    }

    private companion object {
        /**
         * One tag covers every log line, and each message starts with the endpoint name in
         * brackets.
         */
        const val LOG_TAG: String = "MzNetwork"
    }
}
