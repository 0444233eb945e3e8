package com.mz.game.feature.detail

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.feature.main.loadPendingGameDetail
import com.mz.game.feature.main.refreshPendingSubmission
import com.mz.game.feature.favorite.FavoriteGamesScreen
import com.mz.game.standin.StandIn
import com.mz.game.testing.TestDevice
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import com.mz.game.domain.model.DownloadStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The game detail and the favourites list, driven as a user would, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GameDetailScreenTest {
    // Effects run on a standard test dispatcher, so coroutines resume on the UI thread (as on the
    // device) rather than on the network thread that completed the call.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createComposeRule(StandardTestDispatcher())

    private val repository by lazy { SoftwareRepository() }

    // Room's flows cannot run under the test dispatcher (their query coroutine stays on the UI
    // thread), so the download status is left out here; DownloadsTest drives the download button.
    private val noDownloads: (String) -> Flow<DownloadStatus?> = { flowOf(null) }

    @Before
    fun setUp() {
        TestDevice.start()
    }

    /** Signs out again, so later tests start without a session. */
    @After
    fun tearDown() = runBlocking { SessionManager.clearSession() }

    private fun ComposeContentTestRule.awaitText(text: String, substring: Boolean = false) =
        waitUntil(10_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun <T> server(block: com.mz.game.standin.Db.() -> T): T = StandIn.db.let { synchronized(it) { it.block() } }

    /** Opens a game by id as the shell does (loadPendingGameDetail). */
    private fun openDetail(id: String): SoftwareDisplayItem {
        val selected = mutableStateOf<SoftwareDisplayItem?>(null)
        runBlocking {
            loadPendingGameDetail(repository, mutableStateOf(id), mutableStateOf(false), selected, TestDevice.context, mutableStateOf(null))
        }
        return selected.value!!
    }

    @Test
    fun reviewerReadsCommentsLikesRatesAndPosts() {
        // Who may comment: reviewers and admins (canSubmitComments = canReview || isAdmin).
        TestDevice.signIn("reviewer", "review123")
        val game = openDetail("sw-1")
        compose.setContent { GameDetailScreen(game, repository, {}, { _, _ -> }, {}, downloadStatusOf = noDownloads) }

        awaitSignedInReviewer()
        compose.onNodeWithText("星落远征").assertExists()
        compose.onNodeWithText("在坠落的星辰间展开冒险", substring = true).assertExists()

        // The download button floats over the list, so list entries are tapped through their click action.
        compose.onNodeWithText("评论").tap()
        compose.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToIndex(1)
        compose.awaitText("画面很棒，剧情也不错")
        // c-1 has two likes (alice, admin); the reviewer's like goes to the server.
        compose.onNode(hasContentDescription("点赞") and hasText("2")).tap()
        compose.waitUntil(10_000) { server { comments.first { it.id == "c-1" }.likes.contains("u-reviewer") } }
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription("已点赞") and hasText("3")).fetchSemanticsNodes().isNotEmpty()
        }

        // Rating: four stars reach the server and show as the user's rating.
        compose.onNodeWithText("评分").tap()
        compose.onNodeWithContentDescription("4 星").performClick()
        compose.onNodeWithText("提交").performClick()
        compose.waitUntil(10_000) {
            server { ratings.any { it.softwareId == "sw-1" && it.userId == "u-reviewer" && it.rating == 4 } }
        }
        compose.awaitText("我的评分：4 星")

        // A draft shorter than two characters (after trimming) cannot be sent.
        compose.onNodeWithText("写评论").tap()
        compose.onNodeWithText("评论内容").performTextInput(" a ")
        compose.onNodeWithText("发布").assertIsNotEnabled()
        compose.onNodeWithText("评论内容").performTextReplacement("第三章的 Boss 太难了")
        compose.onNodeWithText("发布").performClick()
        // The dialog closes once the server took the comment, and the reloaded list shows it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("发表评论")).fetchSemanticsNodes().isEmpty() }
        assertEquals(1, server { comments.count { it.content == "第三章的 Boss 太难了" && it.userId == "u-reviewer" } })
        compose.awaitText("第三章的 Boss 太难了")
    }

    @Test
    fun favouriteFromDetailShowsInFavouritesAndGoesWhenRemoved() {
        TestDevice.signIn("admin", "admin123")
        val game = openDetail("sw-1")
        var showFavorites by mutableStateOf(false)
        compose.setContent {
            if (showFavorites) {
                FavoriteGamesScreen(onBack = {}, onItemClick = {}, repository = repository)
            } else {
                GameDetailScreen(game, repository, {}, { _, _ -> }, {}, downloadStatusOf = noDownloads)
            }
        }

        awaitSignedInReviewer()
        compose.onNodeWithContentDescription("收藏").performClick()
        compose.waitUntil(10_000) { server { favorites.any { it.userId == "u-admin" && it.softwareId == "sw-1" } } }

        showFavorites = true
        compose.awaitText("星落远征")
        compose.onNodeWithContentDescription("取消收藏").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("星落远征")).fetchSemanticsNodes().isEmpty() }
        assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast())
        assertEquals(false, server { favorites.any { it.userId == "u-admin" && it.softwareId == "sw-1" } })
        compose.onNodeWithText("暂无收藏游戏").assertExists()
    }

    @Test
    fun pendingSubmissionOpensThroughSubmissionEndpointWithoutDownload() {
        TestDevice.signIn("bob", "bob12345")
        // As handed over from "my uploads": an item still under review is refreshed from the submission endpoint.
        val selected = mutableStateOf<SoftwareDisplayItem?>(SoftwareDisplayItem(id = "sw-6", name = "sw-6", reviewStatus = "pending"))
        runBlocking { refreshPendingSubmission(repository, mutableStateOf("sw-6"), selected) }
        compose.setContent { GameDetailScreen(selected.value!!, repository, {}, { _, _ -> }, {}, downloadStatusOf = noDownloads) }

        compose.awaitText("塔防纪元")
        compose.onNodeWithText("审核中，通过后将公开展示").assertExists()
        compose.onNode(hasText("下载") and hasClickAction()).assertDoesNotExist()
    }

    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** The edit action shows for reviewers and admins once the screen has read the signed-in user. */
    private fun awaitSignedInReviewer() = compose.waitUntil(10_000) {
        compose.onAllNodes(hasContentDescription("编辑")).fetchSemanticsNodes().isNotEmpty()
    }
}
