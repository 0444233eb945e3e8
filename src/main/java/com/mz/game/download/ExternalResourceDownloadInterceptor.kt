package com.mz.game.download

import com.mz.game.data.auth.ExternalHubSessionStore
import com.mz.game.data.remote.ExternalHubRefererStore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * External hub download interceptor. Adds the session token and Referer for
 * external direct downloads, keyed by the request's String tag (domain).
 * Presigned and public file URLs pass through unchanged.
 */
class ExternalResourceDownloadInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url.toString()

        if (!DownloadUrlRules.isExternalDirectDownloadUrl(url)) {
            return chain.proceed(request)
        }

        // Presigned and public file URLs get no added headers even when they are external.
        if (DownloadUrlRules.isPresignedDownloadUrl(url) || DownloadUrlRules.isPublicFileDownloadUrl(url)) {
            return chain.proceed(request)
        }

        // The domain comes only from the request's String tag; with no tag or no stored token the
        // request goes out unchanged.
        val domain = request.tag(String::class.java)?.trim().orEmpty()
        val token = if (domain.isNotBlank()) {
            ExternalHubSessionStore.getToken(domain)?.trim().orEmpty()
        } else {
            ""
        }

        if (token.isBlank()) {
            return chain.proceed(request)
        }

        val referer = ExternalHubRefererStore.refererFor(domain)
        val builder = request.newBuilder()
            .header("Authorization", "Bearer $token")
        if (referer.isNotBlank()) {
            builder.header("Referer", referer)
        }

        return chain.proceed(builder.build())
    }
}
