package com.mz.game.feature.assistant

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.accessibility.AccessibilityEvent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.mz.game.feature.assistant.capability.MzAssistantAccessibilityService
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.onboarding.ToolCategory
import com.mz.game.feature.assistant.onboarding.ToolPolicy
import com.mz.game.testing.AssistantChatHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** The assistant's tools through the chat with the stand-in model: one call per pack that runs here, and the policy gate. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class AssistantToolsTest {
    @get:Rule
    val compose = createComposeRule()

    private val host = AssistantChatHost(compose)
    private val app: Application get() = host.app

    @Before
    fun setUp() = host.start()

    @After
    fun tearDown() = host.close()

    /** Sends a message naming [tool] with JSON args; an asking policy shows the prompt, which the user allows. */
    private fun call(tool: String, args: String, ask: Boolean) {
        host.send("$tool $args")
        if (ask) {
            host.waitForText("允许调用 $tool？")
            compose.onNodeWithText("允许").performClick()
        }
        host.waitForText("$tool 的结果：")
        host.waitFor { !AssistantChatSession.get(app).sending }
    }

    private fun reply(tool: String): String =
        AssistantChatSession.get(app).lines.last { it.text.startsWith("$tool 的结果：") }.text

    @Test
    fun toolPacksRunFromTheChatUnderTheirPolicies() {
        // The phone's shared storage and the app's native-library folder (empty: no proot runtime),
        // and another app on the phone besides this one.
        ShadowEnvironment.addExternalDir("emulated/0")
        app.applicationInfo.nativeLibraryDir = File(app.filesDir.parentFile, "lib").path
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.notes"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes"; nonLocalizedLabel = "便签" }
        })
        compose.setContent { AssistantHostScreen(onBack = {}) }

        // The shell and web packs are off until the user turns them on in the packages pane.
        compose.onNodeWithContentDescription("展开工具栏").performClick()
        compose.onNodeWithContentDescription("扩展").performClick()
        compose.onNodeWithText("终端").performClick()
        compose.onNodeWithText("网页").performClick()
        compose.onNodeWithContentDescription("关闭工具").performClick()

        // Files: writing asks first, reading is allowed outright.
        call("write_file", """{"path":"plan.txt","content":"周末去爬山"}""", ask = true)
        assertEquals("周末去爬山", File(app.filesDir, "ai_workspace/plan.txt").readText())
        call("read_file", """{"path":"plan.txt"}""", ask = false)
        assertEquals("read_file 的结果：周末去爬山", reply("read_file"))

        // Apps: the installed-app list.
        call("list_installed_apps", """{"query":""}""", ask = false)
        assertTrue(reply("list_installed_apps"), reply("list_installed_apps").contains("便签\tcom.example.notes"))

        // Shell at the basic level: a local sh in the workspace.
        call("execute_shell", """{"command":"echo shell-ok && pwd"}""", ask = true)
        val shell = reply("execute_shell")
        assertTrue(shell, shell.contains("exit=0\nshell-ok\n") && shell.contains("ai_workspace"))

        // Web: a request to the stand-in.
        call("http_request", """{"url":"https://cn-api.game-hub.example/api/software/categories"}""", ask = true)
        val web = reply("http_request")
        assertTrue(web, web.startsWith("http_request 的结果：HTTP 200") && web.contains("cat-action"))

        // At the debugger level the shell goes through Shizuku, whose service app is not running here.
        compose.onNodeWithContentDescription("权限").performClick()
        compose.onNodeWithText("调试").performClick()
        compose.onNodeWithText("设为当前级别").performClick()
        compose.onNodeWithContentDescription("关闭工具").performClick()
        call("execute_shell", """{"command":"id"}""", ask = true)
        assertEquals("execute_shell 的结果：当前是调试权限，但 Shizuku 未就绪。请先启动并授权 Shizuku。", reply("execute_shell"))

        // The permission center forbids commands; the next shell call is refused without asking.
        compose.onNodeWithContentDescription("权限").performClick()
        compose.onAllNodesWithText("禁止")[ToolCategory.SHELL.ordinal].performScrollTo().performClick()
        compose.onNodeWithContentDescription("关闭工具").performClick()
        assertEquals(ToolPolicy.DENY, AiOnboardingStore(app).toolPolicy(ToolCategory.SHELL))
        call("execute_shell", """{"command":"echo again"}""", ask = false)
        assertEquals("execute_shell 的结果：工具 execute_shell 已被禁止", reply("execute_shell"))
        assertTrue(compose.onAllNodes(hasText("允许调用 execute_shell？")).fetchSemanticsNodes().isEmpty())

        // Screen context: the accessibility service sees the notes app come to the front, and the
        // next message carries that to the model (the stand-in repeats what it was sent).
        Robolectric.setupService(MzAssistantAccessibilityService::class.java).onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                packageName = "com.example.notes"
                className = "com.example.notes.MainActivity"
            },
        )
        host.send("我在看什么")
        host.waitForText("当前前台：便签（com.example.notes）")

        // The workspace pane lists the file the tool wrote.
        compose.onNodeWithContentDescription("工作区").performClick()
        host.waitForText("plan.txt")
    }
}
