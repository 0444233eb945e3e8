package com.mz.game.testing

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mz.game.MainActivity
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.local.UserDatabase
import kotlinx.coroutines.runBlocking
import android.os.Looper
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a run of the whole app: the stand-in server reached through the device's
 * settings, MainActivity started by the host, and a user's taps and typing on what the screen shows.
 * The tests of the shell and the start command (AppStart) both drive the app through it.
 */
class AppHost(private val rule: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts the stand-in, sets what the device has (native library folder, granted permissions), launches MainActivity. */
    fun launch(beforeStart: () -> Unit = {}): AppHost {
        if (System.getProperty("app.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        TestDevice.start()
        signOut()
        beforeStart()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Robolectric leaves the native library folder unset; a device always has one.
        if (app.applicationInfo.nativeLibraryDir == null) {
            app.applicationInfo.nativeLibraryDir = File(app.filesDir.parentFile, "lib").apply { mkdirs() }.path
        }
        // Nor the phone's shared storage (Environment's primary external volume), which a device always has.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated/0")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return this
    }

    /** Launches the app and logs [account] in through the login screen. */
    fun launchAndLogin(
        account: String = "alice",
        password: String = "alice123",
        beforeStart: () -> Unit = {},
    ): AppHost {
        launch(beforeStart)
        waitFor("用户名 / 邮箱")
        type("用户名 / 邮箱", account)
        type("密码", password)
        tap("登录")
        waitFor("推荐")
        // The seeded status carries an after-login announcement.
        if (runCatching { waitFor("确定", 5_000) }.isSuccess) tap("确定")
        return this
    }

    /** Lets the app work for [ms] of device time (frames, the main looper and background answers). */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    private fun step() {
        // Compose's frames and delays run on the test clock; the rest of the main thread on the looper.
        rule.mainClock.advanceTimeBy(16)
        // Answers resumed on network threads write state there; hand those writes to the UI.
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(4)
    }

    /** Visible texts of every window, in drawing order (text, typed text, and icon descriptions in brackets). */
    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { if (it.text.isNotBlank()) out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.text.isNotBlank()) out += it.text }
            node.children.forEach { walk(it) }
        }
        runCatching { rule.onAllNodes(isRoot()).fetchSemanticsNodes() }
            .getOrDefault(emptyList())
            .forEach { walk(it) }
        return out
    }

    /** Works the app until its texts stay the same for [quietMs] (at most [maxMs]). */
    fun settle(quietMs: Long = 1_500, maxMs: Long = 20_000): AppHost {
        val end = System.currentTimeMillis() + maxMs
        var last = texts()
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            repeat(10) { step() }
            val now = texts()
            if (now != last) {
                last = now
                since = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - since >= quietMs) {
                break
            }
        }
        return this
    }

    /** Splits "<field label or index> <text>": the longest field label on screen the line starts with, else the first word. */
    fun splitFieldAndText(line: String): Pair<String, String> {
        val labels = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            .filter { it.isNotBlank() }
        val label = labels.filter { line.startsWith("$it ") }.maxByOrNull { it.length }
        return if (label != null) label to line.removePrefix(label).trim()
        else line.substringBefore(' ') to line.substringAfter(' ', "")
    }

    fun hasText(text: String): Boolean = texts().any { it.contains(text) }

    /** Waits until [text] shows (as part of a text), working the app meanwhile. */
    fun waitFor(text: String, timeoutMs: Long = 30_000): AppHost {
        val end = System.currentTimeMillis() + timeoutMs
        while (!hasText(text)) {
            if (System.currentTimeMillis() > end) {
                throw AssertionError("\"$text\" did not show; screen: ${texts().joinToString(" | ")}")
            }
            step()
        }
        return this
    }

    /** Waits until no text on screen is exactly [text]. */
    fun waitGone(text: String, timeoutMs: Long = 30_000): AppHost {
        val end = System.currentTimeMillis() + timeoutMs
        while (text in texts()) {
            if (System.currentTimeMillis() > end) throw AssertionError("\"$text\" still shows: ${texts().joinToString(" | ")}")
            step()
        }
        return this
    }

    private fun textMatcher(text: String) = SemanticsMatcher("text or description \"$text\"") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.any { it == text } == true
    }

    private fun clickable(text: String): SemanticsNodeInteraction {
        val exact = textMatcher(text)
        // The merged tree is what is on screen (hidden tab panes clear theirs).
        val nodes = rule.onAllNodes(exact).fetchSemanticsNodes()
        if (nodes.isEmpty()) throw AssertionError("nothing shows \"$text\"; screen: ${texts().joinToString(" | ")}")
        // The innermost clickable holder of the first match is what a finger lands on.
        var node: SemanticsNode? = nodes.first()
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val target = node ?: nodes.first()
        return rule.onAllNodes(SemanticsMatcher("node ${target.id}") { it.id == target.id })[0]
    }

    private fun showsExactly(text: String) = rule.onAllNodes(textMatcher(text)).fetchSemanticsNodes().isNotEmpty()

    /** Taps what shows [text] (a text or an icon's description). */
    fun tap(text: String): AppHost {
        if (runCatching { waitFor(text, 4_000) }.isFailure || !showsExactly(text)) scrollTo(text)
        waitFor(text)
        val node = clickable(text)
        runCatching { node.performScrollTo() }
        node.performClick()
        step()
        return this
    }

    /** Scrolls the lists on screen (a finger's swipe) until one shows [text]. */
    fun scrollTo(text: String) {
        val lists = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex)).fetchSemanticsNodes()
        for (list in lists) {
            val found = runCatching {
                rule.onAllNodes(SemanticsMatcher("node ${list.id}") { it.id == list.id })[0]
                    .performScrollToNode(textMatcher(text))
            }.isSuccess
            repeat(5) { step() }
            if (found) return
        }
    }

    /** Types [value] into the field labelled [labelOrIndex] (or the n-th text field, counting from 0). */
    fun type(labelOrIndex: String, value: String): AppHost {
        val index = labelOrIndex.toIntOrNull()
        val field = if (index != null) {
            rule.onAllNodes(hasSetTextAction())[index]
        } else {
            waitFor(labelOrIndex)
            rule.onAllNodes(hasSetTextAction() and (androidx.compose.ui.test.hasText(labelOrIndex)))[0]
        }
        if (runCatching { field.performTextReplacement(value) }.isFailure) {
            // A field that is not focused yet takes the text after a tap, as on a phone.
            field.performClick()
            repeat(5) { step() }
            field.performTextReplacement(value)
        }
        step()
        return this
    }

    /** The keyboard's action key (search / send / done) on the n-th text field. */
    fun imeAction(index: Int = 0): AppHost {
        rule.onAllNodes(hasSetTextAction())[index].performImeAction()
        step()
        return this
    }

    /** The device's back key. */
    fun back(): AppHost {
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        step()
        return this
    }

    /** Saves what the activity's window shows as a PNG. */
    fun shot(file: File): File {
        file.absoluteFile.parentFile?.mkdirs()
        val image = runCatching { rule.onAllNodes(isRoot())[0].captureToImage().asAndroidBitmap() }.getOrElse {
            // Fallback: draw the activity's window into a bitmap.
            var bitmap: Bitmap? = null
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                    .also { view.draw(android.graphics.Canvas(it)) }
            }
            bitmap!!
        }
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** No signed-in user and no session: the Room singleton and the session outlive one test in this JVM. */
    private fun signOut() {
        // A new app process starts with no pending 打开助手 request; in this JVM an earlier test's request stays set.
        runCatching {
            val field = com.mz.game.feature.assistant.floating.AssistantLaunchBus::class.java.getDeclaredField("request")
            field.isAccessible = true
            (field.get(com.mz.game.feature.assistant.floating.AssistantLaunchBus) as kotlinx.coroutines.flow.MutableStateFlow<Boolean>).value = false
        }
        // Nor an open chat session (a process singleton).
        runCatching {
            com.mz.game.feature.assistant.AssistantChatSession::class.java.getDeclaredField("instance")
                .apply { isAccessible = true }.set(null, null)
        }
        runBlocking { SessionManager.clearSession() }
        runBlocking { UserDatabase.getInstance(ApplicationProvider.getApplicationContext()).userDao().deleteAllUsers() }
    }

    fun close() {
        if (::scenario.isInitialized) runCatching { scenario.close() }
        signOut()
    }
}
