package com.mz.game.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.mz.game.data.auth.AuthTokenHolder
import com.mz.game.data.auth.SessionManager
import com.mz.game.standin.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Login through the real RetrofitClient stack against the stand-in, reached by the device settings. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AuthRepositoryTest {
    @Before
    fun setUp() {
        StandIn.start().reset()
        SessionManager.init(ApplicationProvider.getApplicationContext())
        AuthTokenHolder.clear()
    }

    @Test
    fun loginGivesTokenForProtectedCallsAndRefusalsShowServerReasons() = runBlocking {
        val repository = AuthRepository()
        val refused = repository.login("alice", "wrong-password")
        assertEquals("账号或密码错误", refused.exceptionOrNull()?.message)
        assertTrue(!SessionManager.hasSession())
        val banned = repository.login("troll", "troll123").exceptionOrNull() as AuthException
        assertEquals(BanInfo("多次发布违规内容", "2099-01-01 00:00:00"), banned.banInfo)

        val user = repository.login("alice@game-hub.example", "alice123").getOrThrow()
        assertEquals("alice", user.username)
        assertTrue(SessionManager.hasSession())
        // /api/auth/me is a protected path: it succeeds only with the token the login stored.
        assertEquals("爱丽丝", repository.validateSession("alice123").getOrThrow().nickname)
    }
}
