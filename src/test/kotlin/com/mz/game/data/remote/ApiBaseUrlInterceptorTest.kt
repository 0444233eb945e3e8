package com.mz.game.data.remote

import android.app.Application
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiBaseUrlInterceptorTest {

    @Test
    fun rewritesOnlyTheCompiledApiHostToTheStoredRoute() {
        // http is forced to https by ApiHostStore; no request leaves the process.
        ApiHostStore.applyOverrideBaseUrl("http://route.test:8443")
        try {
            val seen = mutableListOf<HttpUrl>()
            val client = OkHttpClient.Builder()
                .addInterceptor(ApiBaseUrlInterceptor())
                .addInterceptor { chain ->
                    seen += chain.request().url
                    Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("").body("".toResponseBody()).build()
                }
                .build()
            client.newCall(Request.Builder().url(RetrofitClient.BASE_URL + "api/app/status?clientVersion=4.00").build()).execute().close()
            client.newCall(Request.Builder().url(RetrofitClient.CDN_BASE_URL + "a.png").build()).execute().close()
            assertEquals("https://route.test:8443/api/app/status?clientVersion=4.00", seen[0].toString())
            assertEquals(RetrofitClient.CDN_BASE_URL + "a.png", seen[1].toString())
        } finally {
            ApiHostStore.clearOverride()
        }
    }
}
