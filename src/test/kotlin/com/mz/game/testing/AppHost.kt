package com.mz.game.testing

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.toSize
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.mz.game.MainActivity
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.local.UserDatabase
import kotlinx.coroutines.runBlocking
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a run of the whole app: the stand-in server reached through the device's
 * settings, MainActivity started by the host, and a user's taps and typing on what the screen shows.
 * The tests of the shell and the start command (AppStart) both drive the app through it.
 */
class AppHost(private val rule: ComposeTestRule, private val asOnAPhone: Boolean = false) {
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Starts the stand-in, sets what the device has (native library folder, granted permissions), launches MainActivity. */
    fun launch(beforeStart: () -> Unit = {}): AppHost {
        if (System.getProperty("app.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        TestDevice.start()
        DownloadServiceHost.resetFileProviderRoots()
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
        scenario = startActivity()
        return this
    }

    /**
     * Starts MainActivity. [asOnAPhone]: its compose runs as on a phone, effects resumed on the main thread and frames
     * drawn on the main looper at the display's [vsync] (the rule's recomposer would go on with a coroutine on whatever
     * thread resumed it, e.g. after a network call). Else the rule's recomposer and test clock drive it.
     */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    private fun startActivity(): ActivityScenario<MainActivity> =
        if (!asOnAPhone) ActivityScenario.launch(MainActivity::class.java)
        else WindowRecomposerPolicy.withFactory(object : WindowRecomposerFactory {
            override fun createRecomposer(windowRootView: View) = windowRootView.createLifecycleAwareWindowRecomposer(vsync)
        }) { ActivityScenario.launch(MainActivity::class.java) }

    /**
     * The display's vsync for an activity started [asOnAPhone]: one frame each step of device time. (Robolectric's
     * choreographer moves the clock on for each frame asked for, so a compose that keeps asking, an open menu or a
     * spinner, would never let the main looper run dry.)
     */
    private val vsync = BroadcastFrameClock()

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

    /** Where the host tells what a user notices beside the screen (a tap on a disabled control). */
    var say: (String) -> Unit = ::println

    /** What the device does after each step of work (the start's device: services, pickers, alarms, toasts). */
    var onStep: () -> Unit = {}

    @OptIn(ExperimentalComposeUiApi::class)
    private fun step() {
        // The rule's compose (frames and delays) runs on the test clock; the rest of the main thread, and the
        // compose of an activity started [asOnAPhone] (a frame of the display's [vsync] each step), on the looper.
        rule.mainClock.advanceTimeBy(16)
        // Answers resumed on network threads write state there; hand those writes to the UI.
        Snapshot.sendApplyNotifications()
        if (asOnAPhone) vsync.sendFrame(SystemClock.uptimeMillis() * 1_000_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        // A phone lays compose out when it draws the frame; Robolectric draws nothing, so the layout is done here.
        if (asOnAPhone) Windows.all().flatMap { Windows.roots(it) }.forEach { it.measureAndLayoutForTest() }
        onStep()
        Thread.sleep(4)
    }

    /** Visible texts of every window, in drawing order (text, typed text, and icon descriptions in brackets). */
    fun texts(): List<String> = Windows.all().flatMap { Windows.nodes(it) }.flatMap { node ->
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            Windows.texts(node).filter { it.isNotBlank() }
    }

    /**
     * Works the app until its texts stay the same for [quietMs] (at most [maxMs]); changing numbers
     * alone (progress, countdowns, clocks) leave the screen settled.
     */
    fun settle(quietMs: Long = 1_500, maxMs: Long = 20_000): AppHost {
        val end = System.currentTimeMillis() + maxMs
        fun shown() = texts().map { it.replace(Regex("\\d+"), "0") }
        var last = shown()
        var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            repeat(10) { step() }
            val now = shown()
            if (now != last) {
                last = now
                since = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - since >= quietMs) {
                break
            }
        }
        return this
    }

    /**
     * Splits "<field label or index> <text>": a leading number is an index; else the longest label of a
     * field on screen the line starts with, waiting for such a field to show. A bare label takes an empty text.
     */
    fun splitFieldAndText(line: String): Pair<String, String> {
        if (line.substringBefore(' ').toIntOrNull() != null) return line.substringBefore(' ') to line.substringAfter(' ', "")
        val label = await("no field labelled as \"$line\" begins") {
            fields().flatMap { it.second.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
                .filter { it.isNotBlank() && (line == it || line.startsWith("$it ")) }.maxByOrNull { it.length }
        }
        return label to line.removePrefix(label).trim()
    }

    fun hasText(text: String): Boolean = texts().any { it.contains(text) }

    /** Waits until [text] shows (as part of a text), working the app meanwhile. */
    fun waitFor(text: String, timeoutMs: Long = 30_000): AppHost = await("\"$text\" did not show", timeoutMs) { takeIf { hasText(text) } }

    /** Waits until [find] finds something, working the app meanwhile. */
    private fun <T : Any> await(what: String, timeoutMs: Long = 30_000, find: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            find()?.let { return it }
            if (System.currentTimeMillis() > end) throw AssertionError("$what; screen: ${texts().joinToString(" | ")}")
            step()
        }
    }

    /** Waits until no text on screen is exactly [text]. */
    fun waitGone(text: String, timeoutMs: Long = 30_000): AppHost = await("\"$text\" still shows", timeoutMs) { takeIf { text !in texts() } }

    private fun textMatcher(text: String) = SemanticsMatcher("text or description \"$text\"") { shows(it, text) }

    private fun shows(node: SemanticsNode, text: String) =
        text in Windows.texts(node) ||
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.any { it == text || "[$it]" == text } == true

    /** (window, node) pairs of the screen in dump order: windows bottom to top, each in drawing order. */
    private fun screen() = Windows.all().flatMap { w -> Windows.nodes(w).map { w to it } }

    /** The text fields, topmost window first (an open dialog takes the typing). */
    private fun fields() = screen().filter { it.second.config.getOrNull(SemanticsActions.SetText) != null }
        .let { all -> all.groupBy { it.first }.values.reversed().flatten() }

    /**
     * True while a window over the activity's (a dialog, an overlay) holds a text field: the rule's queries
     * would wait for an idle compose that never comes (see [Windows]), so taps and typing go directly.
     */
    private fun blocked() = Windows.all().drop(1).any { w -> Windows.nodes(w).any { it.config.getOrNull(SemanticsActions.SetText) != null } }

    /** The rule's handle on [node]; only while not [blocked]. */
    private fun SemanticsNode.interaction() = rule.onAllNodes(byId(id))[0]

    private fun byId(id: Int) = SemanticsMatcher("node $id") { it.id == id }

    /** The match a finger lands on: the [nth] in dump order, else the first in the topmost window showing [text]. */
    private fun target(text: String, nth: Int?): Pair<View, SemanticsNode>? {
        val matches = screen().filter { shows(it.second, text) }
        return if (nth != null) matches.getOrNull(nth - 1) else matches.lastOrNull()?.let { top -> matches.first { it.first == top.first } }
    }

    /** Taps what shows [text] (a text, or an icon's description, bare or in brackets as printed), or its [nth] match in dump order. */
    fun tap(text: String, nth: Int? = null): AppHost {
        if (runCatching { waitFor(text, 4_000) }.isFailure || target(text, nth) == null) scrollTo(text)
        val (window, node) = await("no match $nth of \"$text\"") { target(text, nth) }
        if (Windows.disabled(node)) {
            say("  \"$text\" is disabled: the tap does nothing")
        } else if (!blocked()) {
            // The innermost clickable holder of the match is what a finger lands on.
            val target = Windows.holder(node) ?: node
            bringIntoView(target, window, text)
            target.interaction().performClick()
        } else if (!Windows.click(node)) {
            node.boundsInWindow.center.let { touch(window, it.x, it.y) }
        }
        step()
        return this
    }

    /**
     * Scrolls each list holding [node], innermost first (a row, then the page), until the node lies in its
     * viewport, as a finger does before tapping; fails when it still lies outside [window].
     */
    private fun bringIntoView(node: SemanticsNode, window: View, text: String) {
        fun placed(id: Int) = now(id)?.takeIf { it.layoutInfo.isPlaced }
        // Where the node lies, not clipped by the lists that hold it (their clip empties it outside their viewport).
        fun box(id: Int) = placed(id)?.let { androidx.compose.ui.geometry.Rect(it.positionInRoot, it.size.toSize()) }
        fun delta(low: Float, high: Float, from: Float, to: Float) = if (low < from) low - from else if (high > to) minOf(high - to, low - from) else 0f
        // A list composes the item past its fold before placing it: swipe that list on (else back) until the item is placed.
        val holding = if (placed(node.id) != null) null
        else generateSequence(node.parent) { it.parent }.firstOrNull { it.layoutInfo.isPlaced && SemanticsActions.ScrollBy in it.config }
        if (holding != null) for (sign in listOf(1f, -1f)) repeat(10) { if (placed(node.id) == null) swipePages(holding, sign / 2) }
        for (list in generateSequence(node.parent) { it.parent }.filter { SemanticsActions.ScrollBy in it.config }.map { it.id }.toList()) {
            val box = box(node.id) ?: break
            val view = now(list)?.boundsInRoot ?: continue
            val (dx, dy) = delta(box.left, box.right, view.left, view.right) to delta(box.top, box.bottom, view.top, view.bottom)
            if (dx != 0f || dy != 0f) scroll(list, dx, dy)
        }
        val center = box(node.id)?.center
        if (center == null || center.x !in 0f..window.width.toFloat() || center.y !in 0f..window.height.toFloat()) {
            throw AssertionError("\"$text\" lies off screen")
        }
    }

    private fun now(id: Int) = rule.onAllNodes(byId(id)).fetchSemanticsNodes().firstOrNull()

    /** Where the list [id] is scrolled to. */
    private fun offset(id: Int) = now(id)?.config?.let {
        (it.getOrNull(SemanticsProperties.VerticalScrollAxisRange) ?: it.getOrNull(SemanticsProperties.HorizontalScrollAxisRange))?.value?.invoke()
    }

    /**
     * Scrolls the list [list] by ([dx], [dy]) as a swipe does, working the app until the scroll has come to rest: a
     * touch on a list still scrolling stops it and taps nothing. Its spring ends well within half a second (30 frames)
     * but its last frames move it by less than a pixel.
     */
    private fun scroll(list: Int, dx: Float, dy: Float) {
        rule.runOnUiThread { now(list)?.config?.get(SemanticsActions.ScrollBy)?.action?.invoke(dx, dy) }
        var last: Float? = null
        for (i in 0 until 60) {
            step()
            val at = offset(list)
            if (i >= 30 && at == last) break
            last = at
        }
    }

    /** Scrolls [list] along its axis by [pages] of its viewport (back when negative). */
    private fun swipePages(list: SemanticsNode, pages: Float) {
        val across = SemanticsProperties.VerticalScrollAxisRange !in list.config
        val by = list.boundsInRoot.let { if (across) it.width else it.height } * pages
        scroll(list.id, if (across) by else 0f, if (across) 0f else by)
    }

    /** Taps the point ([x], [y]) of the screenshot: the topmost window there takes the touch. */
    fun tapAt(x: Float, y: Float): AppHost {
        val window = Windows.all().last { w -> where(w).let { x >= it.left && y >= it.top && x < it.right && y < it.bottom } }
        touch(window, x - where(window).left, y - where(window).top)
        step()
        return this
    }

    /** A finger swipe across the middle of the top window toward [direction] (up, down, left, right): up reads a page on. */
    fun swipe(direction: String): AppHost {
        val window = focusedWindow()
        val (dx, dy) = when (direction) {
            "up" -> 0f to -0.5f
            "down" -> 0f to 0.5f
            "left" -> -0.5f to 0f
            "right" -> 0.5f to 0f
            else -> error("swipe up, down, left or right")
        }
        val (width, height) = window.width.toFloat() to window.height.toFloat()
        val down = SystemClock.uptimeMillis()
        for (i in -1..11) {
            val action = when (i) { -1 -> MotionEvent.ACTION_DOWN; 11 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val part = i.coerceIn(0, 10) / 10f - 0.5f
            finger(window, down, action, width * (0.5f + dx * part), height * (0.5f + dy * part))
        }
        return this
    }

    /** A finger down and up at ([x], [y]) of [window]. */
    private fun touch(window: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) finger(window, down, action, x, y)
    }

    /** One touch-screen event at ([x], [y]) of [window] from a finger that went down at [down], then a step of work. */
    private fun finger(window: View, down: Long, action: Int, x: Float, y: Float) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN }
        window.dispatchTouchEvent(event)
        event.recycle()
        step()
    }

    /**
     * Scrolls the lists on screen (a finger's swipe) until one shows [text]. [asOnAPhone] a page at a time until the
     * list stops moving (at most 30 pages: the rule's own scrolling waits for frames that only its clock draws).
     */
    fun scrollTo(text: String) {
        if (blocked()) return
        val lists = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.ScrollToIndex)).fetchSemanticsNodes()
        for (list in lists) {
            val found = if (!asOnAPhone) runCatching { list.interaction().performScrollToNode(textMatcher(text)) }.isSuccess
            else {
                var (moved, pages) = true to 0
                while (target(text, null) == null && moved && pages++ < 30) {
                    val before = offset(list.id)
                    swipePages(list, 1f)
                    moved = offset(list.id) != before
                }
                target(text, null) != null
            }
            repeat(5) { step() }
            if (found) return
        }
    }

    /** Types [value] into the field labelled [labelOrIndex] (or the n-th text field, counting from 0; an open dialog's first). */
    fun type(labelOrIndex: String, value: String): AppHost {
        val index = labelOrIndex.toIntOrNull()
        val node = await("no field \"$labelOrIndex\"") {
            fields().map { it.second }.let { all -> if (index != null) all.getOrNull(index) else all.firstOrNull { n -> Windows.texts(n).any { it == labelOrIndex } } }
        }
        if (blocked()) {
            Windows.type(node, value) { repeat(5) { step() } }
        } else {
            val field = if (index != null) rule.onAllNodes(hasSetTextAction())[index]
            else rule.onAllNodes(hasSetTextAction() and androidx.compose.ui.test.hasText(labelOrIndex))[0]
            if (runCatching { field.performTextReplacement(value) }.isFailure) {
                // A field that is not focused yet takes the text after a tap, as on a phone.
                field.performClick()
                repeat(5) { step() }
                field.performTextReplacement(value)
            }
        }
        step()
        return this
    }

    /** The keyboard's action key (search / send / done) of the focused text field, or of the [index]-th field. */
    fun imeAction(index: Int? = null): AppHost {
        val all = fields().map { it.second }
        val field = if (index != null) all[index] else all.firstOrNull { it.config.getOrNull(SemanticsProperties.Focused) == true }
        (field ?: throw AssertionError("no text field has the focus")).config[SemanticsActions.OnImeAction].action!!.invoke()
        step()
        return this
    }

    /** The device's back key. */
    fun back(): AppHost {
        val top = focusedWindow()
        if (top.rootView != scenarioDecor()) {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) top.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        } else {
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        }
        step()
        return this
    }

    /** The top window that takes keys and swipes: an open dialog or menu, not an overlay that takes no focus (the floating ball). */
    private fun focusedWindow() = Windows.all().last { (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }

    private fun scenarioDecor(): View? {
        var decor: View? = null
        scenario.onActivity { decor = it.window.decorView }
        return decor
    }

    /** Where [window] lies on the screen: placed by its gravity, as the window manager does (Robolectric leaves it at 0,0). */
    private fun where(window: View): Rect {
        val screen = scenarioDecor()!!.let { Rect(0, 0, it.width, it.height) }
        val params = window.layoutParams as? WindowManager.LayoutParams ?: WindowManager.LayoutParams()
        return Rect().also { Gravity.apply(params.gravity, window.width, window.height, screen, params.x, params.y, it) }
    }

    /** Saves what the screen shows as a PNG: each window drawn where it lies, a dialog's dimming under it. */
    fun shot(file: File): File {
        file.absoluteFile.parentFile?.mkdirs()
        val decor = scenarioDecor()!!
        val image = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(image)
        canvas.drawColor(Color.WHITE)
        for (window in Windows.all()) {
            val params = window.layoutParams as? WindowManager.LayoutParams
            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            canvas.save()
            canvas.translate(where(window).left.toFloat(), where(window).top.toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** The activity closes and MainActivity starts again; the app's data (account, session, downloads) stays. */
    fun restart(): AppHost {
        scenario.close()
        step()
        scenario = startActivity()
        return this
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
