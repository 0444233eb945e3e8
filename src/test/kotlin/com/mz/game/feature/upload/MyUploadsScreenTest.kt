package com.mz.game.feature.upload

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.mz.game.data.auth.SessionManager
import com.mz.game.domain.model.SoftwareDisplayItem
import com.mz.game.standin.Software
import com.mz.game.standin.StandIn
import com.mz.game.testing.TestDevice
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * My uploads against the stand-in. The screen's effects run on the main thread, as on a device: resumed on a
 * network thread instead, the list's answer can be lost to the recomposer while the main thread draws.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1400dp")
class MyUploadsScreenTest {
    @get:Rule
    val rule = createComposeRule(Dispatchers.Main)

    @Before
    fun setUp() {
        TestDevice.start()
    }

    @After
    fun tearDown() = runBlocking { SessionManager.clearSession() }

    /** Waits for [condition] while the main thread runs its queue. */
    private fun waitUi(condition: () -> Boolean) = rule.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        condition()
    }

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun myUploadsListsStatusOpensAndDeletes() {
        TestDevice.signIn("alice")
        var opened: SoftwareDisplayItem? = null
        var deleted: String? = null
        rule.setContent { MyUploadsScreen(onBack = {}, onItemClick = { opened = it }, onDeleted = { deleted = it }) }
        waitUi { shown("旧日赛车") }
        // Only Alice's own submissions, each with its status; the rejected one with its reason.
        assertTrue(!shown("塔防纪元"))
        rule.onNodeWithText("退回原因：截图与内容不符").assertExists()
        rule.onNodeWithText("未通过").assertExists()
        rule.onAllNodes(hasText("已通过")).fetchSemanticsNodes().let { assertEquals(2, it.size) }
        rule.onNodeWithText("旧日赛车").performClick()
        assertEquals("sw-7", opened?.id)

        rule.onNodeWithContentDescription("删除 旧日赛车").performClick()
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitUi { deleted == "sw-7" }
        waitUi { synchronized(StandIn.db) { StandIn.db.software.none { it.id == "sw-7" } } }
        waitUi { !shown("旧日赛车") }
    }

    @Test
    fun afterADeleteTheNextPageStartsWhereTheServerListNowIs() {
        TestDevice.signIn("alice")
        val now = System.currentTimeMillis()
        synchronized(StandIn.db) {
            repeat(20) { StandIn.db.software += Software(id = "sw-new-$it", title = "新投稿$it", uploaderId = "u-alice", status = "pending", updatedAt = now + it) }
        }
        rule.setContent { MyUploadsScreen(onBack = {}, onItemClick = {}, onDeleted = {}) }
        waitUi { shown("新投稿19") }
        rule.onNodeWithContentDescription("删除 新投稿19").performClick()
        rule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        waitUi { !shown("新投稿19") }
        // 旧日赛车 was the first of the second page; the delete moved it onto the first one.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("加载更多"))
        rule.onNodeWithText("加载更多").performClick()
        waitUi { !shown("加载更多") }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("旧日赛车"))
    }
}
