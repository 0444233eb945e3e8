package com.mz.game.feature.search

import android.app.Application
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.local.SearchHistoryStore
import com.mz.game.data.remote.dto.ComicWorkDto
import com.mz.game.feature.comic.comicTestStores
import com.mz.game.feature.comic.memberOnCdnLine
import com.mz.game.standin.Software
import com.mz.game.standin.StandIn
import com.mz.game.testing.MainLooperToast
import com.mz.game.testing.TestDevice
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Global search through SearchScreen against the stand-in: software and hot-post sections, paging, history. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1400dp", shadows = [MainLooperToast::class])
class SearchScreenTest {
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun setUp() {
        TestDevice.start()
        TestDevice.login("alice")
        // 25 games share a word, more than one page of 20.
        synchronized(StandIn.db) {
            (1..25).forEach { StandIn.db.software += Software(id = "sw-set-$it", title = "合集游戏 $it", createdAt = it.toLong()) }
        }
    }

    @After
    fun tearDown() = runBlocking { SessionManager.clearSession() }

    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun search(query: String) {
        rule.onNode(hasSetTextAction()).performTextInput(query)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    @Test
    fun findsSoftwareAndHotPostsPagesAndKeepsHistory() {
        var openedGame: String? = null
        var openedPost: String? = null
        rule.setContent {
            SearchScreen(
                initialQuery = "", onBack = {}, onGameClick = { openedGame = it }, onHotPostClick = { openedPost = it },
                onCopyComicClick = {}, onCopyNovelClick = {}, onJinmanClick = {}, onDongmanClick = {},
            )
        }
        rule.onNodeWithText("暂无搜索历史").assertExists()

        search("星落")
        waitText("星落远征 1.2 更新说明")
        rule.onNodeWithText("星落远征 1.2 更新说明").performClick()
        assertEquals("hp-1", openedPost)
        rule.onAllNodes(hasText("星落远征"))[0].performClick()
        assertEquals("sw-1", openedGame)

        // A second query: the first 20 games, then the rest once the grid is expanded.
        rule.onNodeWithText("×").performClick()
        search("合集")
        waitText("已加载 20", substring = true)
        rule.onNodeWithText("展开全部软件").performClick()
        rule.onAllNodes(hasText("加载更多")).fetchSemanticsNodes().takeIf { it.isNotEmpty() }
            ?.let { rule.onNodeWithText("加载更多").performClick() }
        waitText("已加载 25", substring = true)

        // A blank query shows the history, newest first; entries can be removed one by one or all at once.
        rule.onNodeWithText("×").performClick()
        rule.onNode(hasSetTextAction()).performImeAction()
        waitText("搜索历史")
        assertEquals(listOf("合集", "星落"), SearchHistoryStore.load())
        rule.onAllNodes(hasContentDescription("删除"))[1].performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("星落")).fetchSemanticsNodes().isEmpty() }
        assertEquals(listOf("合集"), SearchHistoryStore.load())
        rule.onNodeWithText("清空").performClick()
        waitText("暂无搜索历史")
        assertEquals(emptyList<String>(), SearchHistoryStore.load())
    }

    @Test
    fun comicResultsJoinAndOpenFromTheirRow() {
        // A member on the comic CDN line (a direct node's search meets a hidden pattern, README).
        comicTestStores(TestDevice.context)
        memberOnCdnLine()
        var openedWork: ComicWorkDto? = null
        rule.setContent {
            SearchScreen(
                initialQuery = "星海", onBack = {}, onGameClick = {}, onHotPostClick = {},
                onCopyComicClick = {}, onCopyNovelClick = {}, onJinmanClick = { openedWork = it }, onDongmanClick = {},
            )
        }
        waitText("禁漫")
        rule.onNodeWithText("星海旅人").performClick()
        assertEquals(410001L, openedWork?.id)
    }
}
