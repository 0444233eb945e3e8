package com.mz.game.feature.profile

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.dto.PublicUserProfileDto
import com.mz.game.data.remote.dto.UserRelationItemDto
import com.mz.game.data.remote.dto.UserNotificationDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.feature.notifications.NotificationsScreen
import com.mz.game.standin.HostHandler
import com.mz.game.standin.Notification
import com.mz.game.standin.Response
import com.mz.game.standin.StandIn
import com.mz.game.testing.MainLooperToast
import com.mz.game.testing.TestDevice
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A user's profile with follow and the followers list, and the notifications screen, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1800dp", shadows = [MainLooperToast::class])
class SocialScreensTest {
    @get:Rule
    val compose = createComposeRule()

    @Before
    fun setUp() {
        TestDevice.start()
    }

    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    private fun exists(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun followingBobFromHisProfileShowsAliceInHisFollowers() {
        val alice = TestDevice.login()
        var followersOf by mutableStateOf<String?>(null)
        compose.setContent {
            val listUser = followersOf
            if (listUser == null) {
                UserProfileScreen(
                    userId = "u-bob", currentUserId = alice.id, currentUserIsLoggedIn = true, initialTab = UserProfileTab.Apps,
                    onBack = {}, onOpenSoftwareDetail = {}, onOpenHotPostDetail = {}, onOpenUserProfile = { _, _ -> },
                    onOpenFollowingList = {}, onOpenFollowersList = { followersOf = it },
                )
            } else {
                UserRelationListScreen(userId = listUser, mode = UserRelationMode.Followers, onBack = {}, onOpenUserProfile = {})
            }
        }
        compose.waitUntil(15_000) { exists("@bob") }
        compose.onNode(hasText("粉丝") and hasText("0")).assertExists()

        compose.onNode(hasText("关注") and isButton).performClick()
        compose.waitUntil(15_000) { exists("已关注") }
        compose.onNode(hasText("粉丝") and hasText("1")).assertExists()
        assertTrue(StandIn.db.follows.any { it.followerId == alice.id && it.followeeId == "u-bob" })

        compose.onNode(hasText("粉丝") and hasText("1")).performClick()
        assertEquals("u-bob", followersOf)
        compose.waitUntil(15_000) { exists("爱丽丝") }
        compose.onNodeWithText("@alice").assertExists()
    }

    @Test
    fun aUserWithoutNicknameOrBioKeepsTheirDefaults() {
        val json = """{"id":"u-fan","username":"fan"}"""
        val item = RetrofitClient.gson.fromJson(json, UserRelationItemDto::class.java)
        val profile = RetrofitClient.gson.fromJson(json, PublicUserProfileDto::class.java)
        assertEquals("" to "", item.nickname to item.bio)
        assertEquals("" to "", profile.nickname to profile.bio)
    }

    @Test
    fun replyToOwnPostIsUnreadFiltersAndMarkingReadClearsTheCount() {
        TestDevice.login("bob", "bob12345")
        runBlocking { HotPostRepository().createReply("hp-1", "写得真好") }.getOrThrow()
        TestDevice.login()
        var unread = -1
        var opened: UserNotificationDto? = null
        compose.setContent {
            NotificationsScreen(onBack = {}, onNotificationClick = { opened = it }, onUnreadCountChanged = { unread = it }, refreshKey = 0)
        }
        // The seeded official notice and bob's reply are unread.
        compose.waitUntil(15_000) { unread == 2 && exists("小鲍 回复了你") }
        assertTrue(exists("欢迎使用 MZ 游戏"))

        compose.onNodeWithText("回复").performClick()
        compose.waitUntil(15_000) { !exists("欢迎使用 MZ 游戏") && exists("小鲍 回复了你") }

        compose.onNodeWithText("小鲍 回复了你").performClick()
        compose.waitUntil(15_000) { opened != null && unread == 1 }
        assertEquals("hp-1", opened!!.postId)

        compose.onNodeWithText("全部").performClick()
        compose.onNodeWithText("全部已读").performClick()
        compose.waitUntil(15_000) { unread == 0 }
        assertTrue(StandIn.db.notifications.filter { it.userId == "u-alice" }.all { it.read })
    }

    @Test
    fun aFailedNextPageOfNotificationsIsNotAskedForAgainWhileTheListStaysAtItsEnd() {
        TestDevice.login()
        synchronized(StandIn.db) {
            repeat(20) { StandIn.db.notifications += Notification(id = "n-more-$it", userId = "u-alice", title = "补充通知$it", body = "内容$it") }
        }
        val api = StandIn.hosts.find(StandIn.API_HOSTS.first())!!
        val secondPageAsks = AtomicInteger()
        StandIn.hosts.put(*StandIn.API_HOSTS.toTypedArray(), handler = HostHandler { req ->
            if (req.path == "/api/user/notifications" && req.query["page"] == "2") {
                secondPageAsks.incrementAndGet()
                Response.json(503, mapOf("success" to false, "error" to "网络不可用"))
            } else api.handle(req)
        })
        try {
            compose.setContent { NotificationsScreen(onBack = {}, onNotificationClick = {}, onUnreadCountChanged = {}, refreshKey = 0) }
            compose.waitUntil(15_000) { exists("补充通知") }
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(19)
            compose.waitUntil(15_000) { secondPageAsks.get() > 0 }
            // The failed page is asked for once; the list at its end does not ask again by itself.
            repeat(40) { Thread.sleep(25); compose.waitForIdle() }
            assertEquals(1, secondPageAsks.get())
        } finally {
            StandIn.hosts.put(*StandIn.API_HOSTS.toTypedArray(), handler = api)
        }
    }
}
