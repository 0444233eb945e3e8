/*
 * Fetches the app status from the remote API, applies its attestation and remote host/endpoint
 * settings to process-wide holders, and stores the payload in the local cache under "app_status".
 * If the call throws, the last cached payload is read even when stale and re-applied to the same
 * holders, so dependent config is still set offline. A response with success false fails directly
 * without consulting the cache.
 */
package com.mz.game.data.repository

import com.google.gson.reflect.TypeToken
import com.mz.game.data.attestation.AppAttestationHolder
import com.mz.game.data.local.cache.CachedAppStatusPayload
import com.mz.game.data.local.cache.LocalApiCache
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.AppApiService
import com.mz.game.data.remote.dongman.DongmanConfig
import com.mz.game.data.remote.dto.AppStatus
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.CancellationException

class AppConfigRepository(
    private val api: AppApiService = RetrofitClient.appApi,
) {
    suspend fun fetchAppStatus(clientVersion: String): Result<AppStatus> {
        return try {
            val response = api.getAppStatus(clientVersion.trim())
            // Server-reported failure: uses the server's error text, or a default message when it
            // is null.
            if (!response.success) {
                return Result.failure(AppConfigException(response.error ?: "获取软件状态失败"))
            }
            val status = AppStatus.fromResponse(response)
            AppAttestationHolder.apply(response.attestation)
            DongmanConfig.applyRemote(status.dongmanApiHost, status.dongmanPlayEndpoint)
            // Caching is skipped when LocalApiCache.getOrNull() returns null.
            LocalApiCache.getOrNull()?.put(
                "app_status",
                CachedAppStatusPayload(
                    status = status,
                    configUpdatedAt = response.updatedAt,
                    attestation = response.attestation,
                ),
            )
            Result.success(status)
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            // On failure, fall back to the last cached status if there is one.
            readStaleStatus()?.let { return Result.success(it) }
            Result.failure(AppConfigException("获取软件状态失败（${e.code()}）"))
        } catch (e: IOException) {
            readStaleStatus()?.let { return Result.success(it) }
            Result.failure(AppConfigException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            readStaleStatus()?.let { return Result.success(it) }
            Result.failure(AppConfigException(e.message ?: "获取软件状态失败"))
        }
    }

    /**
     * Reapplies the cached attestation (when present) and remote settings, mirroring a fresh
     * fetch's side effects.
     */
    private suspend fun readStaleStatus(): AppStatus? {
        val cache = LocalApiCache.getOrNull() ?: return null
        val cached = cache.getStale<CachedAppStatusPayload>(
            "app_status",
            appStatusType,
        ) ?: return null
        cached.attestation?.let { AppAttestationHolder.apply(it) }
        DongmanConfig.applyRemote(cached.status.dongmanApiHost, cached.status.dongmanPlayEndpoint)
        return cached.status
    }

    companion object {
        /**
         * Captured once so Gson can deserialize the cached payload type.
         */
        private val appStatusType = object : TypeToken<CachedAppStatusPayload>() {}.type
    }
}
