package com.mz.game.data.repository

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.mz.game.data.auth.SessionManager
import com.mz.game.standin.StandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The software library as the app reads it from the stand-in's seeded data. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SoftwareRepositoryTest {
    @Before
    fun setUp() {
        StandIn.start().reset()
        SessionManager.init(ApplicationProvider.getApplicationContext())
    }

    @Test
    fun homeAndSearchReturnSeededSoftware() = runBlocking {
        val repository = SoftwareRepository()
        // Home is public. Pending and rejected uploads never come back; the adult title is dropped by the client.
        val home = repository.fetchSoftwareHome(limit = 10).getOrThrow()
        assertEquals(listOf("sw-1"), home.pinned.map { it.id })
        assertEquals(listOf("sw-4", "sw-3", "sw-2", "sw-1"), home.latest.map { it.id })

        AuthRepository().login("bob", "bob12345").getOrThrow()
        val found = repository.fetchSoftwareList(query = "星落").getOrThrow()
        assertEquals(listOf("星落远征") to 1, found.items.map { it.name } to found.total)
    }
}
