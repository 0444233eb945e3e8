package com.mz.game.feature.mine

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.repository.AuthRepository
import com.mz.game.feature.other.IslandTutorialCopy
import com.mz.game.feature.other.LuguHelpScreen
import com.mz.game.feature.profile.UserStatsTarget
import com.mz.game.feature.settings.SettingsScreen
import com.mz.game.standin.StandIn
import com.mz.game.testing.MainLooperToast
import com.mz.game.testing.TestDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Mine tab and the settings screen, driven through their composables against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [MainLooperToast::class])
class MineAndSettingsTest {
    @get:Rule
    val compose = createComposeRule()

    private val userDao by lazy { UserDatabase.getInstance(TestDevice.context).userDao() }
    private val alice by lazy { TestDevice.login() }

    @Before
    fun setUp() {
        TestDevice.start()
    }

    private fun lastToast() = synchronized(MainLooperToast.shown) { MainLooperToast.shown.lastOrNull() }

    private fun server() = StandIn.db.users.first { it.username == "alice" }

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    @Config(qualifiers = "w411dp-h1800dp")
    fun settingsChangeNicknameEmailWithCodeAndPasswordThenAskForRelogin() {
        var user by mutableStateOf(alice)
        var relogin: String? = null
        compose.setContent {
            SettingsScreen(user, AuthRepository(), userDao, onBack = {}, onUserUpdated = { user = it }, onRequireRelogin = { relogin = it })
        }
        field("新昵称").performTextReplacement("爱丽丝二号")
        compose.onNodeWithText("保存昵称").performClick()
        compose.waitUntil(15_000) { user.nickname == "爱丽丝二号" }
        assertEquals("爱丽丝二号", server().nickname)

        val email = "alice.new@game-hub.example"
        field("新邮箱").performTextReplacement(email)
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitUntil(15_000) { StandIn.lastCode(email) != null }
        field("邮箱验证码").performScrollTo().performTextInput(StandIn.lastCode(email)!!)
        compose.onNodeWithText("保存邮箱").performScrollTo().performClick()
        compose.waitUntil(15_000) { user.email == email }
        assertEquals(email, server().email)

        // A wrong current password is the server's refusal, not a success.
        field("原密码").performScrollTo().performTextInput("not-my-password")
        field("新密码").performScrollTo().performTextInput("alice456")
        field("确认新密码").performScrollTo().performTextInput("alice456")
        compose.onNodeWithText("保存新密码").performScrollTo().performClick()
        waitForText("原密码错误")
        assertNull(relogin)
        assertEquals("alice123", server().password)

        field("原密码").performScrollTo().performTextReplacement("alice123")
        compose.onNodeWithText("保存新密码").performScrollTo().performClick()
        compose.waitUntil(15_000) { relogin != null }
        assertEquals("密码已更新，请重新登录", relogin)
        assertEquals("alice456", server().password)
    }

    @Test
    fun luguHelpShowsTheTutorialAndSaysWhatIsMissing() {
        compose.setContent { LuguHelpScreen(onBack = {}) }
        compose.onNodeWithText(IslandTutorialCopy.HERO_TITLE).assertExists()
        compose.onNodeWithText(IslandTutorialCopy.FAQ.first().question).performScrollTo()
        // No Island APK is packed into this build's assets, so no install button is offered.
        compose.onAllNodesWithText("安装炼妖壶").assertCountEquals(0)
        compose.onNodeWithText("打开炼妖壶").performScrollTo().performClick()
        assertEquals("未检测到炼妖壶，请先安装", lastToast())
        compose.onNodeWithText("获取麓谷社区").performScrollTo().performClick()
        assertEquals("无法打开应用商店，请手动搜索「麓谷社区」", lastToast())
    }
}
