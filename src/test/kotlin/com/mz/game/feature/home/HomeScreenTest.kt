package com.mz.game.feature.home

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.repository.CarouselRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.standin.Db
import com.mz.game.standin.Software
import com.mz.game.standin.StandIn
import com.mz.game.testing.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The Home tab and its section list, with the real repositories against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h2400dp")
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        TestDevice.start()
        TestDevice.login("alice")
    }

    private fun ComposeContentTestRule.awaitText(text: String) =
        waitUntil(30_000) {
            // Answers resumed on network threads write state there; hand those writes to the UI.
            Snapshot.sendApplyNotifications()
            onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        }

    private fun <T> server(block: Db.() -> T): T = StandIn.db.let { synchronized(it) { it.block() } }

    @Test
    fun homeShowsSeededSectionsRefreshesAndJoinsAnActivity() {
        val state = HomeTabState()
        val repository = SoftwareRepository()
        var opened: HomeSection? = null
        compose.setContent {
            // What the shell and App() do: load the library sections and the extras.
            LaunchedEffect(Unit) {
                state.loadIfNeeded(repository)
                state.prefetchExtras(TestDevice.context)
                CarouselRepository(UserDatabase.getInstance(TestDevice.context).carouselDao()).syncCarousel()
            }
            HomeScreen(homeTabState = state, softwareRepository = repository, onOpenSectionList = { opened = it })
        }
        compose.awaitText("星落远征 1.2 上线")
        compose.awaitText("上传软件")
        compose.onNodeWithText("置顶热帖").assertExists()
        val list = compose.onAllNodes(hasScrollToNodeAction()).onFirst()
        list.performScrollToNode(hasText("最新"))
        compose.onAllNodes(hasText("极速清理")).onFirst().assertExists()
        // 最新 is the last section, so its 更多 is the last one on the page.
        compose.onAllNodes(hasText("更多")).let { it[it.fetchSemanticsNodes().lastIndex] }.performClick()
        assertEquals(HomeSection.Latest, opened)

        // A changed title on the server shows after a pull to refresh (the one-day home cache is dropped).
        server { software.first { it.id == "sw-2" }.title = "方块消消乐 重制版" }
        list.performScrollToIndex(0)
        list.performTouchInput { swipeDown() }
        list.performScrollToNode(hasText("最新"))
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("方块消消乐 重制版")).fetchSemanticsNodes().isNotEmpty() }
        list.performScrollToIndex(0)

        // Joining from the activity centre reaches the server and the card then reads 已参与.
        // The banner car-2 has the activity's title too; the card is the one with the goal label.
        compose.onNode(hasText("夏日投稿季") and hasText("上传软件")).performClick()
        compose.onNodeWithText("参与活动").performClick()
        // The join runs on the main looper (it ends with a toast), so the wait keeps that looper going.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            server { activities.first { it.id == "act-1" }.joined.contains("u-alice") }
        }
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodes(hasText("已参与")).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals("参与成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sectionListPagesAndFiltersByPlatformTab() {
        // 22 more approved titles, older than the seed, so Latest spans two pages of 20.
        server { repeat(22) { software.add(Software(id = "sw-x$it", title = "补充游戏$it", categoryId = "cat-tools", createdAt = 1L + it)) } }
        val state = HomeTabState()
        compose.setContent { HomeSectionListScreen(HomeSection.Latest, state, {}, {}) }
        compose.awaitText("极速清理")
        // The oldest title is on the second page; scrolling to the end loads it.
        val grid = compose.onAllNodes(hasScrollToNodeAction()).onFirst()
        compose.waitUntil(10_000) {
            grid.performScrollToIndex(grid.fetchSemanticsNode().children.size - 1)
            compose.onAllNodes(hasText("补充游戏0")).fetchSemanticsNodes().isNotEmpty()
        }

        compose.onNodeWithText("PC").performClick()
        compose.awaitText("共 1 款")
        compose.onNodeWithText("像素跑者").assertExists()
        compose.onNodeWithText("极速清理").assertDoesNotExist()
    }
}
