package com.mz.game.data.local

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchHistoryStoreTest {

    @Test
    fun newestFirstCaseInsensitiveDedupAndCappedAtTwenty() {
        SearchHistoryStore.init(ApplicationProvider.getApplicationContext())
        SearchHistoryStore.clear()
        (1..25).forEach { SearchHistoryStore.add("game $it") }
        SearchHistoryStore.add("  GAME 24 ")
        val items = SearchHistoryStore.load()
        assertEquals(20, items.size)
        assertEquals(listOf("GAME 24", "game 25", "game 23"), items.take(3))
        SearchHistoryStore.remove("game 25")
        assertEquals("game 23", SearchHistoryStore.load()[1])
    }
}
