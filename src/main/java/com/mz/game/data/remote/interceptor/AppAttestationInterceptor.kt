/*
 * Adds app-signing headers to outgoing OkHttp requests. Public auth endpoints (judged by
 * SessionManager from the path and a timezone offset read from the query) and requests made while
 * signing is unavailable pass through unchanged. If signing is available but buildHeaders returns
 * null, the call fails with an IOException.
 */
package com.mz.game.data.remote.interceptor

import com.mz.game.data.attestation.AppAttestationHolder
import com.mz.game.data.auth.SessionManager
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class AppAttestationInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        val tzOffsetMinutes = SessionManager.parseOffsetFromQuery(request.url.encodedQuery)

        if (SessionManager.isPublicAuthEndpoint(path, tzOffsetMinutes)) {
            return chain.proceed(request)
        }
        if (!AppAttestationHolder.canSign()) {
            return chain.proceed(request)
        }
        val headers = AppAttestationHolder.buildHeaders(request.method, path)
            ?: throw IOException("应用签名校验未就绪，请重启应用或检查网络后重试")

        val builder = request.newBuilder()
        // header() replaces any existing value of the same name instead of appending a duplicate.
        headers.forEach { (name, value) -> builder.header(name, value) }
        return chain.proceed(builder.build())
    }
}
