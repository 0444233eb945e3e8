package com.mz.game.standin

import android.app.Application
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The device reaches the stand-in through its settings alone: a plain OkHttpClient (no proxy or
 * trust code here) talks HTTPS to the app's API host, and the auth rules hold.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StandInWiringTest {
    private val client = OkHttpClient()

    @Before
    fun setUp() {
        StandIn.start().reset()
    }

    private fun call(method: String, path: String, body: String? = null, token: String? = null): Pair<Int, JsonObject> {
        val request = Request.Builder().url("https://cn-api.game-hub.example$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        client.newCall(request).execute().use { r -> return r.code to JsonParser.parseString(r.body!!.string()).asJsonObject }
    }

    @Test
    fun statusIsPublicAndLoginGatesProtectedCalls() {
        val (code, status) = call("GET", "/api/app/status?clientVersion=4.00")
        assertEquals(200, code)
        assertFalse(status.getAsJsonObject("version")["forceUpdate"].asBoolean)
        assertFalse(status.getAsJsonObject("attestation").has("signSecret"))

        assertEquals(401, call("GET", "/api/auth/me").first)
        val (badCode, bad) = call("POST", "/api/auth/login", """{"account":"alice","password":"nope"}""")
        assertEquals(401 to "账号或密码错误", badCode to bad["error"].asString)
        val (_, banned) = call("POST", "/api/auth/login", """{"account":"troll","password":"troll123"}""")
        assertTrue(banned["reason"].asString.isNotBlank())

        val (_, login) = call("POST", "/api/auth/login", """{"account":"alice@game-hub.example","password":"alice123"}""")
        val token = login["token"].asString
        val (meCode, me) = call("GET", "/api/auth/me", token = token)
        assertEquals(200 to "alice", meCode to me.getAsJsonObject("user")["username"].asString)
        assertEquals(401, call("GET", "/api/auth/me", token = token + "x").first)
    }
}
