package com.mz.game.feature.assistant

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ToolCollapseMode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mz.game.feature.assistant.runtime.CloudLlmClient
import com.mz.game.feature.assistant.runtime.LlmDelta
import com.mz.game.standin.HostHandler
import com.mz.game.standin.Response
import com.mz.game.standin.StandIn
import com.mz.game.testing.AssistantChatHost
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The assistant screen against the stand-in: streamed chat, a tool call, history, credit. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class AssistantHostScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val host = AssistantChatHost(compose)
    private val app: Application get() = host.app

    @Before
    fun setUp() = host.start()

    @After
    fun tearDown() = host.close()

    private fun waitFor(condition: () -> Boolean) = host.waitFor(condition)

    private fun waitForText(text: String, count: Int = 1) = host.waitForText(text, count)

    private fun send(text: String) = host.send(text)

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
    fun olderTurnsFoldedIntoASummaryAreSavedWithTheConversation() {
        AiOnboardingStore(app).apply {
            autoGraphMemory()
            setAutoGraphMemory(false)
            setContextLimitK(8)
            markGraphHintShown()
        }
        compose.setContent { AssistantHostScreen(onBack = {}) }
        val session = AssistantChatSession.get(app)
        // Five long turns pass 70% of 8K tokens, so the first turn is folded into a summary.
        repeat(5) { turn ->
            val text = "第${turn}轮：" + "长".repeat(700)
            send(text)
            waitForText(text, count = 2)
            waitFor { !session.sending }
        }
        waitFor { conversations().single().messages.toString().contains("先前对话摘要：[user] 第0轮") }
    }

    @Test
    fun aStreamCancelledWhileTheServerIsSilentEndsAtOnce() {
        val api = StandIn.hosts.find(StandIn.API_HOSTS.first())!!
        val release = CountDownLatch(1)
        StandIn.hosts.put(*StandIn.API_HOSTS.toTypedArray(), handler = HostHandler { req ->
            if (!req.path.endsWith("/chat/completions")) api.handle(req)
            else Response(200, contentType = "text/event-stream", stream = { out ->
                out.write("data: {\"mz_queue\":{\"pos\":2,\"waitMs\":60000}}\n\n".toByteArray())
                out.flush()
                release.await(60, TimeUnit.SECONDS)
            })
        })
        try {
            runBlocking {
                val queued = CompletableDeferred<Unit>()
                val messages = JsonArray().apply { add(JsonObject().apply { addProperty("role", "user"); addProperty("content", "在吗") }) }
                val job = launch(Dispatchers.IO) {
                    CloudLlmClient().streamChat(messages, JsonArray()).collect { if (it is LlmDelta.Queue) queued.complete(Unit) }
                }
                withTimeout(15_000) { queued.await() }
                job.cancel()
                // The call goes with the collector, so the read that waits on the server ends too.
                withTimeout(5_000) { job.join() }
            }
        } finally {
            release.countDown()
            StandIn.hosts.put(*StandIn.API_HOSTS.toTypedArray(), handler = api)
        }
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

    @Test
    fun modelManageOpensAppearanceWhichKeepsCollapseModeAndAvatar() {
        val picked = File(app.cacheDir, "face.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val registryOwner = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    @Suppress("UNCHECKED_CAST")
                    dispatchResult(requestCode, Uri.fromFile(picked) as O)
                }
            }
        }
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) { AssistantHostScreen(onBack = {}) }
        }
        compose.onNodeWithContentDescription("模型管理").performClick()
        waitForText("形象 / 主题 / 语言 / TTS")
        compose.onNodeWithText(ToolCollapseMode.NONE.label).performScrollTo().performClick()
        compose.onNodeWithText("pickAvatar").performScrollTo().performClick()
        val store = AiOnboardingStore(app)
        waitFor { store.avatarPath().contains("/ai_avatar/avatar_") }
        assertEquals(ToolCollapseMode.NONE, store.toolCollapseMode())
        assertTrue(File(store.avatarPath()).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
    }
}
