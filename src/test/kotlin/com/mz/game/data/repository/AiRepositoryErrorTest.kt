package com.mz.game.data.repository

import com.mz.game.data.remote.api.AiApiService
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * How AiRepository turns HTTP error bodies and unsuccessful envelopes into failure messages. Runs
 * under Robolectric: OkHttp probes Conscrypt, which reads android.os.Build.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AiRepositoryErrorTest {

    /** path → (status, body) answered by the client itself, through the real Retrofit service. */
    private fun repository(answers: Map<String, Pair<Int, String>>): AiRepository {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val (code, body) = answers.getValue(chain.request().url.encodedPath)
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                .code(code).message("status $code")
                .body(body.toResponseBody("application/json".toMediaType())).build()
        }.build()
        val api = Retrofit.Builder().baseUrl("https://ai.test/").client(client)
            .addConverterFactory(GsonConverterFactory.create()).build()
            .create(AiApiService::class.java)
        return AiRepository(api)
    }

    @Test
    fun errorsCarryTheServerTextOrAFallback() = runBlocking {
        val repo = repository(
            mapOf(
                "/api/ai/conversations" to (400 to """{"success":false,"error":"对话过多","message":"m"}"""),
                "/api/ai/memory/m1" to (403 to """{"success":false,"error":"  ","message":"无权删除"}"""),
                "/api/ai/status" to (502 to "<html>bad gateway</html>"),
                "/api/ai/tags" to (200 to """{"success":false}"""),
                "/api/ai/market/c1/import" to (200 to """{"success":true}"""),
            )
        )
        // error wins over message; a blank error counts as absent.
        assertEquals("对话过多", repo.listConversations().exceptionOrNull()?.message)
        assertEquals("无权删除", repo.deleteMemory("m1").exceptionOrNull()?.message)
        // A body that is not JSON falls back to the HTTP exception's own text, which names the code.
        assertTrue(repo.status().exceptionOrNull()!!.message!!.contains("502"))
        // success=false without text, and success without the id an import needs, use the fixed texts.
        assertEquals("加载标签失败", repo.listTags().exceptionOrNull()?.message)
        assertEquals("导入失败", repo.importMarketCard("c1").exceptionOrNull()?.message)
    }
}
