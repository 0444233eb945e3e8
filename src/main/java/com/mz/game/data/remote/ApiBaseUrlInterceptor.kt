package com.mz.game.data.remote

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Retrofit 的 baseUrl 在构建时固定为 [RetrofitClient.BASE_URL]；此拦截器把发往该主机的请求
 * 改写到 [ApiHostStore.currentBaseUrl]（主域名或应急域名），其它主机的请求原样放行。
 */
class ApiBaseUrlInterceptor : Interceptor {
    private val compiledBase = RetrofitClient.BASE_URL.toHttpUrl()

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        if (url.host != compiledBase.host || url.port != compiledBase.port) {
            return chain.proceed(request)
        }
        val target = ApiHostStore.currentBaseUrl().toHttpUrl()
        val rewritten = url.newBuilder()
            .scheme(target.scheme)
            .host(target.host)
            .port(target.port)
            .build()
        return chain.proceed(request.newBuilder().url(rewritten).build())
    }
}
