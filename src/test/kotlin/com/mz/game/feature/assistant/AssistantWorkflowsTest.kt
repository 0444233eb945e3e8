package com.mz.game.feature.assistant

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Looper
import android.speech.RecognitionService
import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.mz.game.R
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.capability.MzAssistantAccessibilityService
import com.mz.game.feature.assistant.floating.AssistantLaunchBus
import com.mz.game.feature.assistant.floating.AssistantRuntimeService
import com.mz.game.feature.assistant.floating.FloatingAutoShow
import com.mz.game.feature.assistant.floating.FloatingChatLauncher
import com.mz.game.feature.assistant.floating.FloatingChatService
import com.mz.game.feature.assistant.floating.FloatingMode
import com.mz.game.feature.assistant.floating.MzRecognitionService
import com.mz.game.feature.assistant.floating.MzVoiceInteractionService
import com.mz.game.feature.assistant.floating.VoiceAssistantWidgetProvider
import com.mz.game.feature.assistant.intent.AssistantBridgeActivity
import com.mz.game.feature.assistant.lan.LanApiServer
import com.mz.game.feature.assistant.media.stt.SherpaModelStore
import com.mz.game.feature.assistant.media.stt.SherpaStreamingAsr
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.runtime.AgentToolHost
import com.mz.game.feature.assistant.workflow.AssistantWorkflow
import com.mz.game.feature.assistant.workflow.WorkflowEngine
import com.mz.game.feature.assistant.workflow.WorkflowPane
import com.mz.game.feature.assistant.workflow.WorkflowScheduler
import com.mz.game.standin.StandIn
import com.mz.game.testing.AssistantChatHost
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.Calendar
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** Workflows and their triggers, the floating window and widget, outside hand-offs and the LAN API, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class AssistantWorkflowsTest {
    @get:Rule
    val compose = createComposeRule()

    private val host = AssistantChatHost(compose)
    private val app: Application get() = host.app
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Before
    fun setUp() {
        host.start()
        // Process singletons built on an earlier test's app.
        listOf(WorkflowEngine::class.java, LanApiServer::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun tearDown() {
        LanApiServer.stop()
        host.close()
    }

    /** Runs [block] off the main thread (it posts to Main) while the main looper runs. */
    private fun <T> pumping(block: suspend () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching { runBlocking { block() } } }
        host.waitFor { result != null }
        return result!!.getOrThrow()
    }

    private fun tool(name: String, args: String) = pumping { AgentToolHost(app, AiRepository()).execute(name, args, trusted = true) }

    private fun notified(title: String) = notifications.filter { it.extras.getString("android.title") == title }

    @Test
    fun scheduledWorkflowFromThePaneFiresFromItsAlarmAndPostsTheReply() {
        compose.setContent { WorkflowPane() }
        compose.onNodeWithText("新建工作流").performClick()
        compose.onNode(hasSetTextAction() and hasText("名称")).performTextReplacement("早安")
        compose.onNodeWithText("定时").performClick()
        compose.onNode(hasSetTextAction() and hasText("发给这条对话的提示", substring = true)).performTextInput("早上好呀")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        host.waitForText("定时：cron")
        host.waitFor { StandIn.db.aiWorkflows.any { it.name == "早安" && it.triggerType == "schedule" } }

        // Saved with the default 09:00: one alarm for the next 09:00.
        val alarm = alarms.single()
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtMs }
        assertEquals(9 to 0, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        assertTrue(alarm.triggerAtMs - System.currentTimeMillis() in 1..24 * 3600_000L)

        // The alarm goes off: the chat node asks the model and the reply is the notification.
        alarm.operation!!.send()
        host.waitFor { notified("早安").isNotEmpty() }
        assertTrue(notified("早安").single().extras.getCharSequence("android.text").toString().contains("早上好呀"))
        val ran = WorkflowEngine.get(app).store.findByName("早安")!!
        assertEquals("ok" to 1, ran.lastStatus to ran.runCount)
        assertEquals(1, alarms.size)

        compose.onNodeWithText("删除").performClick()
        host.waitForText("还没有工作流", 1)
        host.waitFor { StandIn.db.aiWorkflows.isEmpty() }
        assertTrue(alarms.isEmpty())
    }

    @Test
    fun chatToolWorkflowsFireOnAppOpenAndSpeech() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.notes"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes"; nonLocalizedLabel = "便签" }
        })
        assertTrue(tool("create_workflow", """{"app":"不存在的应用"}""").startsWith("这台手机上没找到「不存在的应用」"))
        assertTrue(tool("create_workflow", """{"app":"便签","ask_ai":"false","message":"记得喝水"}""").startsWith("已经设好了。"))
        assertTrue(tool("create_workflow", """{"phrase":"开灯","message":"灯开了","ask_ai":"false"}""").contains("你说「开灯」时我会应一声"))
        assertTrue(tool("list_workflows", "{}").contains("打开应用 · 便签\t开着"))

        // The accessibility service reports the front app: only the bound package runs, once per burst.
        val service = Robolectric.setupService(MzAssistantAccessibilityService::class.java)
        fun open(pkg: String) = service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg; className = "$pkg.Main"
        })
        open("com.example.browser")
        open("com.example.notes")
        open("com.example.notes")
        host.waitFor { notified("打开便签时提醒").isNotEmpty() }
        assertEquals("记得喝水", notified("打开便签时提醒").single().extras.getCharSequence("android.text").toString())
        assertEquals(1, WorkflowEngine.get(app).store.findByName("打开便签时提醒")!!.runCount)

        // Tasker / intent callers run it by name and get the result broadcast.
        val results = mutableListOf<String>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { results += intent.getStringExtra("text").orEmpty() }
        }, IntentFilter(WorkflowEngine.ACTION_RESULT), Context.RECEIVER_EXPORTED)
        app.sendBroadcast(Intent(WorkflowEngine.ACTION_RUN_WORKFLOW).putExtra("name", "打开便签时提醒"))
        host.waitFor { WorkflowEngine.get(app).store.findByName("打开便签时提醒")!!.runCount == 2 }
        assertTrue(results.contains("记得喝水"))

        val engine = WorkflowEngine.get(app)
        assertFalse(engine.onSpeech("关灯"))
        assertTrue(engine.onSpeech("请帮我，开 灯！"))
        host.waitFor { notified("听到「开灯」").isNotEmpty() }

        assertTrue(tool("delete_workflow", """{"id":"听到「开灯」"}""").startsWith("已删掉"))
        assertFalse(engine.onSpeech("开灯"))
    }

    @Test
    fun scheduleTimesFollowTheTriggerConfig() {
        fun next(vararg config: Pair<String, String>) =
            WorkflowScheduler.nextTime(AssistantWorkflow("w", triggerType = "schedule", triggerConfig = mutableMapOf(*config)))
        val now = System.currentTimeMillis()
        fun cal(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }

        val daily = cal(next("cron_expression" to "30 8 * * *")!!)
        assertEquals(listOf(8, 30, 0), listOf(daily.get(Calendar.HOUR_OF_DAY), daily.get(Calendar.MINUTE), daily.get(Calendar.SECOND)))
        assertTrue(daily.timeInMillis - now in 1..24 * 3600_000L)
        // No cron expression: the hour and minute fields, 09:00 by default.
        assertEquals(7, cal(next("hour" to "7", "minute" to "5")!!).get(Calendar.HOUR_OF_DAY))
        // Intervals are at least a minute.
        assertTrue(next("schedule_type" to "interval", "interval_ms" to "30000")!! - now in 60_000L..61_000L)
        assertTrue(next("cron_expression" to "*/15 * * * *")!! - now in 14 * 60_000L..15 * 60_000L)
        assertEquals(0, cal(next("cron_expression" to "0 */2 * * *")!!).get(Calendar.MINUTE))
        assertNull(next("cron_expression" to "every day"))
        assertNull(next("cron_expression" to "30 8 * * *", "enabled" to "false"))
        assertNull(next("schedule_type" to "specific_time", "specific_time" to "2001-01-01 10:00"))
        assertEquals(10, cal(next("schedule_type" to "specific_time", "specific_time" to "2099-01-01 10:00")!!).get(Calendar.HOUR_OF_DAY))
    }

    @Test
    fun sharedTextAndProcessTextReachTheChat() {
        val session = AssistantChatSession.get(app)
        Robolectric.buildActivity(AssistantBridgeActivity::class.java, Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "标题").putExtra(Intent.EXTRA_TEXT, "分享的文字")).setup()
        assertEquals("标题\n分享的文字", session.input)
        assertTrue(AssistantLaunchBus.openAssistantFlow.value)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("com.mz.game.action.OPEN_ASSISTANT" to "com.mz.game.MainActivity", opened.action to opened.component!!.className)

        // A second request drops the level, then raises it again so the shell opens once more.
        AssistantLaunchBus.requestAssistant()
        assertFalse(AssistantLaunchBus.openAssistantFlow.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertTrue(AssistantLaunchBus.openAssistantFlow.value)

        // Text selected in another app is sent straight away.
        Robolectric.buildActivity(AssistantBridgeActivity::class.java, Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
            .putExtra(Intent.EXTRA_PROCESS_TEXT, "帮我翻译这句")).setup()
        host.waitFor { !session.sending && session.lines.any { it.role == "assistant" && it.text.contains("帮我翻译这句") } }
        assertTrue(session.lines.any { it.role == "user" && it.text == "帮我翻译这句" })
    }

    @Test
    fun floatingServiceStartsAsBallAndSwitchesFromToolAndWidget() {
        assertFalse(FloatingChatLauncher.start(app, FloatingMode.BALL))
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(FloatingChatLauncher.start(app, FloatingMode.BALL))
        val controller = Robolectric.buildService(FloatingChatService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val service = controller.get()
        assertSame(service, FloatingChatService.instance)
        assertEquals(FloatingMode.BALL, service.mode)
        val view = FloatingChatService::class.java.getDeclaredField("view").apply { isAccessible = true }.get(service) as ComposeView
        assertTrue(view.isAttachedToWindow)
        assertEquals("悬浮窗已在运行，已切到悬浮小窗", tool("open_floating_window", """{"mode":"window"}"""))
        assertEquals(FloatingMode.WINDOW, service.mode)
        host.waitForText("萌宅助手")

        // The home-screen widget opens voice full screen.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(VoiceAssistantWidgetProvider::class.java, R.layout.widget_voice_assistant)
        widgets.getViewFor(widget)!!.findViewById<View>(R.id.widget_voice_root)!!.performClick()
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals(FloatingMode.FULLSCREEN, service.mode)
        host.waitForText("没有麦克风权限")

        assertEquals("已关闭悬浮窗", tool("open_floating_window", """{"mode":"close"}"""))
        assertEquals(FloatingChatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        assertNull(FloatingChatService.instance)
        assertFalse(view.isAttachedToWindow)

        // Leaving the app hangs the ball; coming back takes it away.
        FloatingAutoShow.install(app)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.pause().stop()
        assertEquals("BALL", shadowOf(app).nextStartedService.getStringExtra(FloatingChatService.INITIAL_MODE))
        activity.start()
        assertEquals(FloatingChatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun voiceInputPreparesTheSpeechModelFromItsMirrorsAndListens() {
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        var listening = false
        var error: String? = null
        SherpaStreamingAsr.start(app, false, {}, {}, {}, { error = it }, { listening = true })
        host.waitFor { listening || error != null }
        SherpaStreamingAsr.stop()
        assertNull(error)
        assertTrue(SherpaModelStore.isReady(app))
    }

    @Test
    fun systemAssistantEntryNamesTheAppsOwnRecognizer() {
        // The platform's own reading of the assistant's XML, as when the user picks it as the default assistant.
        val info = Class.forName("android.service.voice.VoiceInteractionServiceInfo")
            .getConstructor(PackageManager::class.java, ServiceInfo::class.java)
            .newInstance(app.packageManager, app.packageManager.getServiceInfo(ComponentName(app, MzVoiceInteractionService::class.java), PackageManager.GET_META_DATA))
        fun read(getter: String) = info.javaClass.getMethod(getter).invoke(info)
        assertNull(read("getParseError"))
        val recognizers = app.packageManager.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
        assertEquals(listOf(MzRecognitionService::class.java.name), recognizers.map { it.serviceInfo.name })
        assertEquals(MzRecognitionService::class.java.name, read("getRecognitionService"))
    }

    @Test
    fun lanApiAnswersChatWithTheTokenAndRefusesOthers() {
        val store = AiOnboardingStore(app)
        store.setLanApiEnabled(true)
        store.saveLanApiPort(ServerSocket(0).use { it.localPort })
        AssistantRuntimeService.start(app)
        val runtime = Robolectric.buildService(AssistantRuntimeService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(LanApiServer.get(app).running)

        fun call(method: String, path: String, body: String? = null, token: String = store.lanApiToken()): Pair<Int, String> = pumping {
            val url = URL("http", InetAddress.getLoopbackAddress().hostAddress, store.lanApiPort(), path)
            val c = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
            c.requestMethod = method
            c.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
            val code = c.responseCode
            code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty())
        }

        val (code, reply) = call("POST", "/chat", """{"text":"局域网你好"}""")
        assertEquals(200, code)
        assertTrue(reply, reply.contains("\"reply\"") && reply.contains("局域网你好"))
        assertEquals(401, call("POST", "/chat", """{"text":"hi"}""", token = "wrong").first)
        assertEquals(400, call("POST", "/chat", "{}").first)
        assertEquals(404, call("POST", "/workflows/run", """{"id":"none"}""").first)
        assertEquals(404, call("GET", "/nothing").first)
        assertEquals(200 to """{"success":true,"workflows":[]}""", call("GET", "/workflows"))

        store.setLanApiEnabled(false)
        AssistantRuntimeService.sync(app)
        assertEquals(AssistantRuntimeService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertFalse(LanApiServer.get(app).running)
        runtime.destroy()
    }
}
