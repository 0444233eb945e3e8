package com.mz.game.data.local

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.reflect.TypeToken
import com.mz.game.data.local.cache.LocalApiCache
import com.mz.game.data.local.entity.UserEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserDatabaseTest {

    @Test
    fun loginKeepsOnlyTheNewestUserAndTheApiCacheFallsBackToStale() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val dao = UserDatabase.getInstance(context).userDao()

        persistLoggedInUser(dao, UserEntity(id = "u1", username = "alice", email = "a@mail.test", password = "pw1", isLoggedIn = true, lastLoginAt = 2_000))
        // An older lastLoginAt still wins: persisting clears the table first.
        persistLoggedInUser(dao, UserEntity(id = "u2", username = "bob", email = "", password = "pw2", isLoggedIn = true, lastLoginAt = 1_000))
        val last = dao.getLastUser()!!
        assertEquals("u2", last.id)
        assertEquals("bob", last.loginAccount())
        assertEquals("pw2", last.password)
        assertEquals(last, dao.getLoggedInUser())

        LocalApiCache.init(context)
        val cache = LocalApiCache.getOrNull()!!
        val type = object : TypeToken<List<String>>() {}.type
        cache.put("k", listOf("old"))
        val stale = cache.fetch<List<String>>("k", ttlMs = -1, type = type) { error("offline") }
        assertEquals(listOf("old"), stale)
        val missing = runCatching { cache.fetch<List<String>>("none", ttlMs = -1, type = type) { error("offline") } }
        assertTrue(missing.exceptionOrNull()?.message == "offline")
    }
}
