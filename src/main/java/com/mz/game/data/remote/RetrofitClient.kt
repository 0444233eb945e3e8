/*
 * Builds one OkHttp client with a fixed interceptor chain and shares it between two Retrofit
 * instances, one rooted at the main API host and one at the comic CDN host. Each service interface
 * is turned into an implementation on first read. Every property is a default Kotlin lazy, which
 * is synchronized, so each is built once even under concurrent first access.
 */
package com.mz.game.data.remote

import android.util.Log
import com.google.gson.Gson
import com.mz.game.data.remote.api.ActivityApiService
import com.mz.game.data.remote.api.AdminReviewApiService
import com.mz.game.data.remote.api.AiApiService
import com.mz.game.data.remote.api.AppApiService
import com.mz.game.data.remote.api.AuthApiService
import com.mz.game.data.remote.api.ComicApiService
import com.mz.game.data.remote.api.DownloadApiService
import com.mz.game.data.remote.api.ExternalResourceApiService
import com.mz.game.data.remote.api.HotPostApiService
import com.mz.game.data.remote.api.MemberApiService
import com.mz.game.data.remote.api.NotificationApiService
import com.mz.game.data.remote.api.SoftwareApiService
import com.mz.game.data.remote.api.UserApiService
import com.mz.game.data.remote.interceptor.AppAttestationInterceptor
import com.mz.game.data.remote.interceptor.AuthRequestInterceptor
import com.mz.game.data.remote.interceptor.UnauthorizedInterceptor
import java.net.URLEncoder
import kotlin.text.Charsets
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    const val BASE_URL = "https://cn-api.service.example/"
    const val CDN_BASE_URL = "https://cdn.service.example/"
    const val COMIC_CDN_BASE_URL = "https://api-cdn.service.example/"
    private const val LOG_TAG = "MzNetwork"

    /**
     * Retrofit's GsonConverterFactory.create() calls below each make their own Gson, so this
     * instance plays no part in parsing API responses.
     */
    val gson: Gson = Gson()

    /**
     * Returns the same client the services use. Declaring it before okHttpClient is fine because
     * the lazy block only runs on first read, after the object has finished initializing.
     */
    val sharedOkHttpClient: OkHttpClient by lazy { okHttpClient }

    fun currentBaseUrl(): String = ApiHostStore.currentBaseUrl()

    fun buildExternalAssetUrl(
        hubId: String,
        rawUrl: String,
        useCdn: Boolean = false
    ): String {
        // The CDN prefix is a fixed constant, while the default follows ApiHostStore. Either
        // prefix must end in a slash because the path is appended directly.
        val prefix = if (useCdn) COMIC_CDN_BASE_URL else currentBaseUrl()
        val encodedTarget = URLEncoder.encode(rawUrl, Charsets.UTF_8.name())
        // hubId is only trimmed, not encoded, so it must already be a valid path segment.
        return "${prefix}api/external/hubs/${hubId.trim()}/asset?url=$encodedTarget"
    }

    private val okHttpClient: OkHttpClient by lazy {
        // Application interceptors see each outgoing request in the order added,
        // ApiBaseUrlInterceptor first and UnauthorizedInterceptor last, and responses pass back
        // through them in reverse.
        MzOkHttp.baseBuilder()
            .addInterceptor(ApiBaseUrlInterceptor())
            .addInterceptor(AuthRequestInterceptor())
            .addInterceptor(AppAttestationInterceptor())
            .addInterceptor(UnauthorizedInterceptor())
            .build()
    }

    private val retrofit: Retrofit by lazy {
        // Relative paths in the service interfaces resolve against the fixed BASE_URL here, not
        // against currentBaseUrl().
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val authApi: AuthApiService by lazy { retrofit.create(AuthApiService::class.java) }
    val appApi: AppApiService by lazy { retrofit.create(AppApiService::class.java) }
    val softwareApi: SoftwareApiService by lazy { retrofit.create(SoftwareApiService::class.java) }
    val notificationApi: NotificationApiService by lazy { retrofit.create(NotificationApiService::class.java) }
    val hotPostApi: HotPostApiService by lazy { retrofit.create(HotPostApiService::class.java) }
    val userApi: UserApiService by lazy { retrofit.create(UserApiService::class.java) }
    val downloadApi: DownloadApiService by lazy { retrofit.create(DownloadApiService::class.java) }
    val externalResourceApi: ExternalResourceApiService by lazy { retrofit.create(ExternalResourceApiService::class.java) }
    val memberApi: MemberApiService by lazy { retrofit.create(MemberApiService::class.java) }
    val aiApi: AiApiService by lazy { retrofit.create(AiApiService::class.java) }
    val comicApi: ComicApiService by lazy { retrofit.create(ComicApiService::class.java) }
    /**
     * Uses the same ComicApiService interface as comicApi, but its paths resolve against
     * COMIC_CDN_BASE_URL while keeping the same client and interceptors.
     */
    val comicProxyApi: ComicApiService by lazy { comicProxyRetrofit.create(ComicApiService::class.java) }
    private val comicProxyRetrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(COMIC_CDN_BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    val adminReviewApi: AdminReviewApiService by lazy { retrofit.create(AdminReviewApiService::class.java) }
    val activityApi: ActivityApiService by lazy { retrofit.create(ActivityApiService::class.java) }

    private fun logNetworkMessage(message: String) {
        Log.d(LOG_TAG, message)
    }
}
