package com.mz.game.feature.assistant

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.mz.game.data.auth.AuthTokenHolder
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.remote.ApiHostStore
import com.mz.game.data.repository.AuthRepository
import com.mz.game.standin.StandIn
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The assistant screen against the stand-in: streamed chat, a tool call, history, credit. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class AssistantHostScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        StandIn.start().reset()
        ApiHostStore.init(app)
        SessionManager.init(app)
        runBlocking { AuthRepository().login("alice", "alice123").getOrThrow() }
        // The session is a process singleton; each test starts with one built on this test's app.
        AssistantChatSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() = AuthTokenHolder.clear()

    /**
     * Waits for [condition] while the UI thread runs the app's posted work and its clock moves on:
     * stream events and replies arrive from the network threads after the last UI action. Under the
     * test rule, effects resume on those threads, so their state writes are announced here as the
     * UI thread would.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Snapshot.sendApplyNotifications()
        condition()
    }

    private fun waitForText(text: String, count: Int = 1) =
        waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size >= count }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    private fun conversations() = synchronized(StandIn.db) { StandIn.db.aiConversations.filter { it.userId == "u-alice" } }

    @Test
    fun chatStreamsRunsToolsAndKeepsHistory() {
        compose.setContent { AssistantHostScreen(onBack = {}) }
        val session = AssistantChatSession.get(app)

        // Blank input offers the microphone, not send, and nothing goes out.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithContentDescription("发送").assertDoesNotExist()
        compose.onNodeWithContentDescription("麦克风").assertExists()
        sendMessage(session)
        compose.waitForIdle()
        assertTrue(session.lines.isEmpty())
        compose.onNode(hasSetTextAction()).performTextClearance()

        // A message streams back; the turn is stamped with the charge and balance from mz_usage.
        send("你好，小助手")
        waitForText("你好，小助手", count = 2)
        waitForText("余额")
        waitFor { !session.sending }
        assertEquals(1, conversations().size)

        // A message naming a tool with JSON arguments: the write is asked for, allowed, run, and reported.
        send("""write_file {"path":"note.txt","content":"来自测试"}""")
        waitForText("允许调用 write_file？")
        compose.onNodeWithText("允许").performClick()
        waitForText("write_file 的结果：已写入")
        assertEquals("来自测试", File(app.filesDir, "ai_workspace/note.txt").readText())
        waitFor { !session.sending }

        // Saved with the tool round, and titled from the first exchange in the background.
        waitFor {
            conversations().single().let { c -> c.title.contains("回答") && c.messages.toString().contains("已写入") }
        }
        val saved = conversations().single()

        // New chat, then the history pane lists the conversation and reopens it.
        compose.onNodeWithContentDescription("新对话").performClick()
        waitFor { session.lines.isEmpty() }
        compose.onNodeWithContentDescription("对话记录").performClick()
        compose.onNodeWithText("对话记录…").performClick()
        waitForText(saved.title)
        compose.onNodeWithText(saved.title).performClick()
        waitForText("你好，小助手", count = 2)
        assertEquals(saved.id, session.conversationId)

        // Deleting it from the pane removes it on the server and clears the open chat.
        compose.onNodeWithContentDescription("对话记录").performClick()
        compose.onNodeWithText("对话记录…").performClick()
        waitForText(saved.title)
        compose.onNodeWithContentDescription("删除").performClick()
        waitFor { conversations().isEmpty() && session.lines.isEmpty() }
        waitForText("还没有对话记录")
    }

    @Test
    fun spentCreditStopsTheTurnAndShowsTheBanner() {
        synchronized(StandIn.db) {
            val alice = StandIn.db.users.first { it.username == "alice" }
            StandIn.db.aiWallet(alice).let { it.spent = it.grant }
        }
        compose.setContent { AssistantHostScreen(onBack = {}) }
        send("还在吗")
        // 402 from the stream: the error line, the banner, and the credit details from api/ai/credit.
        waitForText("AI 积分已用完", count = 2)
        compose.onNodeWithText("查看积分").performClick()
        waitForText("余额 0.0000")
        waitForText("赠送 3.0000")
    }
}
