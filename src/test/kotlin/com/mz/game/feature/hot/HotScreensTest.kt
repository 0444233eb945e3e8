package com.mz.game.feature.hot

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.core.app.ActivityOptionsCompat
import android.content.ClipboardManager
import android.content.Context
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.repository.HotPostCreateResult
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.standin.HostHandler
import com.mz.game.standin.HotPost
import com.mz.game.standin.Response
import com.mz.game.standin.StandIn
import com.mz.game.testing.MainLooperToast
import com.mz.game.testing.TestDevice
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The hot tab, post detail and editor driven through their screens against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1400dp", shadows = [MainLooperToast::class])
class HotScreensTest {
    @get:Rule
    val rule = createComposeRule()

    @Before
    fun setUp() {
        TestDevice.start()
    }

    @After
    fun tearDown() = runBlocking { SessionManager.clearSession() }

    private fun waitText(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        // Answers resumed on network threads write state there; hand those writes to the UI.
        Snapshot.sendApplyNotifications()
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitGone(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    private fun waitServer(check: () -> Boolean) = rule.waitUntil(15_000) { synchronized(StandIn.db) { check() } }

    @Test
    fun feedTabsFiltersAndLikeFromTheList() {
        TestDevice.login("alice")
        var software by mutableStateOf<String?>(null)
        rule.setContent { HotTabScreen(onPostClick = {}, onCreateClick = {}, softwareId = software) }
        // Another user's pending post never shows.
        waitText("星落远征 1.2 更新说明")
        rule.onNodeWithText("最新").performClick()
        waitText("有没有好玩的 PC 单机？")
        assertTrue(rule.onAllNodes(hasText("出售游戏账号")).fetchSemanticsNodes().isEmpty())
        // hp-3 is the only post without likes; liking it from the list counts on the server.
        rule.onNodeWithText("赞 0").performClick()
        waitGone("赞 0")
        waitServer { StandIn.db.posts.first { it.id == "hp-3" }.likes == mutableSetOf("u-alice") }
        // A game's discussion lists only that game's posts.
        software = "sw-2"
        waitText("方块消消乐第 30 关攻略")
        waitGone("有没有好玩的 PC 单机？")
    }

    @Test
    fun aFailedNextPageIsNotAskedForAgainWhileTheListStaysAtItsEnd() {
        TestDevice.login("alice")
        synchronized(StandIn.db) {
            repeat(20) { StandIn.db.posts += HotPost(id = "hp-more-$it", userId = "u-alice", title = "补充帖子$it", content = "补充内容$it") }
        }
        val api = StandIn.hosts.find(StandIn.API_HOSTS.first())!!
        val secondPageAsks = AtomicInteger()
        StandIn.hosts.put(*StandIn.API_HOSTS.toTypedArray(), handler = HostHandler { req ->
            if (req.path == "/api/hot/posts" && req.query["page"] == "2") {
                secondPageAsks.incrementAndGet()
                Response.json(503, mapOf("success" to false, "error" to "网络不可用"))
            } else api.handle(req)
        })
        try {
            rule.setContent { HotTabScreen(onPostClick = {}, onCreateClick = {}) }
            // The first page may come after a cached one; the scroll goes once all 20 posts are in the list.
            rule.waitUntil(30_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToIndex(19) }.isSuccess }
            rule.waitUntil(15_000) { secondPageAsks.get() > 0 }
            // The failed page is asked for once; the list at its end does not ask again by itself.
            repeat(40) { Thread.sleep(25); rule.waitForIdle() }
            assertEquals(1, secondPageAsks.get())
        } finally {
            StandIn.hosts.put(*StandIn.API_HOSTS.toTypedArray(), handler = api)
        }
    }

    @Test
    fun detailRepliesLikesPinsAndDeletes() {
        val bob = TestDevice.login("bob", "bob12345")
        var userId by mutableStateOf(bob.id)
        var deleted = false
        rule.setContent {
            key(userId) {
                HotPostDetailScreen(
                    postId = "hp-1", onBack = {}, currentUserId = userId, isAdmin = userId == "u-admin",
                    onDeletedHotPost = { deleted = true },
                )
            }
        }
        waitText("期待新版本")
        // Bob answers Alice's nested reply: the answer joins that floor and Alice is notified.
        rule.onNodeWithText("展开 1 条回复").performClick()
        rule.onAllNodes(hasText("回复"))[1].performClick()
        rule.onNode(hasSetTextAction()).performTextInput("同问")
        rule.onNodeWithText("发送").performClick()
        waitText("回复 @爱丽丝：同问")
        waitServer { StandIn.db.replies.any { it.content == "同问" && it.parentId == "hr-1" && it.replyToUserId == "u-alice" } }
        assertTrue(synchronized(StandIn.db) {
            StandIn.db.notifications.any { it.userId == "u-alice" && it.type == "hot_post_reply" && it.body == "同问" }
        })
        // Like Alice's reply (the second of the three unliked ones).
        rule.onAllNodes(hasText("赞 0"))[1].performClick()
        waitServer { "u-bob" in StandIn.db.replies.first { it.id == "hr-2" }.likes }
        // Bob may delete his two replies; he deletes the new one after confirming.
        rule.onAllNodes(hasText("删除"))[1].performClick()
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitGone("回复 @爱丽丝：同问")
        waitServer { StandIn.db.replies.none { it.content == "同问" } }

        // The admin unpins the post from the top bar, pins Bob's floor, then deletes the post.
        TestDevice.login("admin", "admin123")
        userId = "u-admin"
        waitText("期待新版本")
        rule.onNodeWithContentDescription("置顶/取消置顶").performClick()
        waitServer { !StandIn.db.posts.first { it.id == "hp-1" }.pinned }
        // Once the post reloads unpinned, the only "置顶" left is the action on Bob's floor.
        rule.waitUntil(15_000) { rule.onAllNodes(hasText("置顶")).fetchSemanticsNodes().size == 1 }
        rule.onNodeWithText("置顶").performClick()
        waitServer { StandIn.db.replies.first { it.id == "hr-1" }.pinned }
        rule.onNodeWithContentDescription("删除").performClick()
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        rule.waitUntil(15_000) { deleted }
        waitServer { StandIn.db.posts.none { it.id == "hp-1" } }
    }

    @Test
    fun attachmentLinkIsCopiedFromThePathDialog() {
        TestDevice.login("alice")
        rule.setContent { HotPostDetailScreen(postId = "hp-2", onBack = {}, currentUserId = "u-alice") }
        waitText("附件（1）")
        rule.onNodeWithText("下载").performClick()
        rule.onNodeWithText("复制链接").performClick()
        val clipboard = TestDevice.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        rule.waitUntil(15_000) { clipboard.primaryClip?.getItemAt(0)?.text?.startsWith("https://download.appsite.example/files/") == true }
    }

    @Test
    fun createPostWithImageThenEditIt() {
        TestDevice.login("alice")
        val picked = File.createTempFile("pick", ".png").also { f ->
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f)
        }
        val registryOwner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(
                    requestCode: Int,
                    contract: ActivityResultContract<I, O>,
                    input: I,
                    options: ActivityOptionsCompat?,
                ) {
                    // The host's photo picker: the user picks one image.
                    @Suppress("UNCHECKED_CAST")
                    dispatchResult(requestCode, listOf(Uri.fromFile(picked)) as O)
                }
            }
        }
        var editId by mutableStateOf<String?>(null)
        var published: HotPostCreateResult? = null
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) {
                key(editId) {
                    // Opened from a game (as its discussion's composer does) the game comes linked.
                    HotPostEditorScreen(
                        onBackClick = {}, onPublished = { published = it }, editPostId = editId,
                        preselectSoftware = SoftwareDisplayItem(id = "sw-1", name = "星落远征"),
                    )
                }
            }
        }
        waitText("#攻略心得")
        rule.onNode(hasText("标题")).performTextInput("新帖带图")
        rule.onNode(hasText("正文")).performTextInput("这是一条带图片的帖子")
        rule.onNodeWithText("#攻略心得").performClick()
        rule.onNodeWithContentDescription("添加图片").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("移除图片")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("发布").performClick()
        rule.waitUntil(15_000) { published != null }
        val id = published!!.id
        val created = synchronized(StandIn.db) { StandIn.db.posts.first { it.id == id } }
        assertEquals("t-2", created.topicId)
        assertEquals("sw-1", created.softwareId)
        assertEquals("recommend_software", created.type)
        assertEquals(1, created.imageKeys.size)

        // Editing loads the post (image kept) and saves a new title.
        published = null
        editId = id
        waitText("新帖带图")
        rule.onNode(hasText("新帖带图")).performTextClearance()
        rule.onNode(hasText("标题")).performTextInput("改过的标题")
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(15_000) { published != null }
        assertEquals("改过的标题", synchronized(StandIn.db) { StandIn.db.posts.first { it.id == id }.title })
        assertEquals(created.imageKeys, synchronized(StandIn.db) { StandIn.db.posts.first { it.id == id }.imageKeys })
    }
}
