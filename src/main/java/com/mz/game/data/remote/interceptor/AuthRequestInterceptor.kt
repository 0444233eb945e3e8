/*
 * Attaches a Bearer token from AuthTokenHolder to outgoing requests. Public auth endpoints
 * normally go out unchanged. Every other request needs a non-blank token, or it fails with an
 * IOException before it reaches the network.
 */
package com.mz.game.data.remote.interceptor

import com.mz.game.data.auth.AuthTokenHolder
import com.mz.game.data.auth.SessionManager
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class AuthRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        val tzOffsetMinutes = SessionManager.parseOffsetFromQuery(request.url.encodedQuery)

        if (SessionManager.isPublicAuthEndpoint(path, tzOffsetMinutes)) {
            // A hub login path such as /api/external/hubs/x/login is public but still carries the
            // token when one is stored. With a null or blank token it is sent without
            // Authorization.
            if (path.contains("/api/external/hubs/") && path.endsWith("/login")) {
                val token = AuthTokenHolder.get()
                if (!token.isNullOrBlank()) {
                    return chain.proceed(
                        request.newBuilder()
                            .header("Authorization", "Bearer $token")
                            .build()
                    )
                }
            }
            return chain.proceed(request)
        }

        val token = AuthTokenHolder.get()
        // Throwing here ends the chain, so the protected request is never sent without
        // credentials.
        if (token.isNullOrBlank()) {
            throw IOException("缺少登录凭证，请先登录后再试。")
        }

        return chain.proceed(
            request.newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        )
    }
}
