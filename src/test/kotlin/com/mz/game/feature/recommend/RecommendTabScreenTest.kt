package com.mz.game.feature.recommend

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mz.game.standin.Software
import com.mz.game.standin.StandIn
import com.mz.game.testing.TestDevice
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Recommend tab filtering through the stand-in's software list. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1800dp")
class RecommendTabScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        TestDevice.start()
        TestDevice.login("alice")
    }

    private fun ComposeContentTestRule.awaitText(text: String) =
        waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeContentTestRule.awaitGone(text: String) =
        waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun recommendFiltersByPlatformAndCategory() {
        val state = RecommendTabState()
        compose.setContent { RecommendTabScreen(state = state) }
        // Featured, latest first: the four approved general titles.
        compose.awaitText("极速清理")
        compose.waitUntil(10_000) { state.categoriesReady }
        compose.onNodeWithText("方块消消乐").assertExists()

        compose.onNodeWithText("PC").performClick()
        compose.awaitGone("极速清理")
        compose.awaitText("像素跑者")

        // Category mode on PC: 动作冒险 keeps the PC action title only.
        compose.onNodeWithText("分类").performClick()
        compose.onNodeWithText("分类·全部").performClick()
        compose.onNodeWithText("动作冒险").performClick()
        compose.awaitText("像素跑者")
        compose.onNodeWithText("星落远征").assertDoesNotExist()

        compose.onNodeWithText("安卓").performClick()
        compose.awaitText("星落远征")
        compose.onNodeWithText("像素跑者").assertDoesNotExist()
        compose.onNodeWithText("方块消消乐").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w411dp-h16000dp")
    fun aGridStillNearItsEndAfterAPageAsksForTheNextOne() {
        synchronized(StandIn.db) { repeat(85) { StandIn.db.software += Software(id = "sw-more-$it", title = "补充软件$it", createdAt = 1L + it) } }
        val state = RecommendTabState()
        compose.setContent { RecommendTabScreen(state = state) }
        compose.awaitText("补充软件84")
        // Every page fits on the screen, so each one appended is followed by the next until the last.
        compose.waitUntil(30_000) { !state.cacheFor().hasMore }
        compose.awaitText("补充软件0")
    }

    @Test
    fun categoriesAreFetchedOnceBrowsingIsAllowed() {
        val state = RecommendTabState()
        var allowed by mutableStateOf(false)
        compose.setContent { RecommendTabScreen(state = state, browseAllowed = allowed) }
        compose.awaitText("软件库浏览功能暂时关闭")
        assertTrue(state.categories.isEmpty())
        allowed = true
        compose.waitForIdle()
        compose.waitUntil(10_000) { state.categories.isNotEmpty() }
    }
}
