/*
 * Lets each request through and inspects the response for HTTP 401, calling
 * SessionManager.handleUnauthorized unless the path is a public auth endpoint or one
 * SessionManager marks as ignored. The response is returned unchanged either way.
 */
package com.mz.game.data.remote.interceptor

import com.mz.game.data.auth.SessionManager
import okhttp3.Interceptor
import okhttp3.Response

class UnauthorizedInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)

        if (response.code == 401) {
            val tzOffsetMinutes = SessionManager.parseOffsetFromQuery(request.url.encodedQuery)
            val path = request.url.encodedPath
            if (!SessionManager.isPublicAuthEndpoint(path, tzOffsetMinutes)) {
                if (!SessionManager.shouldIgnoreUnauthorizedLogout(path)) {
                    SessionManager.handleUnauthorized()
                }
            }
        }

        return response
    }
}
