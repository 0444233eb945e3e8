package com.mz.game.testing

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.mz.game.data.auth.AuthTokenHolder
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.remote.ApiHostStore
import com.mz.game.data.repository.AuthRepository
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.standin.StandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * The assistant's chat under a compose rule: the stand-in started, alice logged in, a fresh session,
 * and waits that let the UI thread run what the stream and the network threads post.
 */
class AssistantChatHost(private val compose: ComposeContentTestRule) {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun start() {
        StandIn.start().reset()
        ApiHostStore.init(app)
        SessionManager.init(app)
        runBlocking { AuthRepository().login("alice", "alice123").getOrThrow() }
        // The session is a process singleton; each test starts with one built on this test's app.
        AssistantChatSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /** Leaves no session behind (AuthRepositoryTest expects none at its start). */
    fun close() = AuthTokenHolder.clear()

    /**
     * Waits for [condition] while the UI thread runs the app's posted work and its clock moves on:
     * stream events and replies arrive from the network threads after the last UI action. Under the
     * test rule, effects resume on those threads, so their state writes are announced here as the
     * UI thread would.
     */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Snapshot.sendApplyNotifications()
        condition()
    }

    fun waitForText(text: String, count: Int = 1) =
        waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size >= count }

    /** Types [text] into the input bar and sends it. */
    fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }
}
