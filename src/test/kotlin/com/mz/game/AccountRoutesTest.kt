package com.mz.game

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.local.persistLoggedInUser
import com.mz.game.data.repository.AuthRepository
import com.mz.game.standin.StandIn
import com.mz.game.testing.MainThreadComposeRule
import com.mz.game.testing.TestDevice
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The account routes of App() (AppRoutes.kt) with their screens and action files, against the
 * stand-in: log in, register with a mailed code, reset a password, splash auto-login.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1800dp")
class AccountRoutesTest {
    @get:Rule
    val compose = MainThreadComposeRule()

    private val userDao by lazy { UserDatabase.getInstance(TestDevice.context).userDao() }

    @Before
    fun setUp() {
        TestDevice.start()
        runBlocking { userDao.deleteAllUsers() }
    }

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun sendButton() = compose.onNode(hasText("发送") or hasText("发送验证码"))

    private val countdownLabel = SemanticsMatcher("countdown label") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.matches(Regex("\\d+s")) } == true
    }

    @Test
    fun loginChecksFieldsShowsServerRefusalAndBanThenReachesHome() {
        var home: UserEntity? = null
        compose.setContent {
            LoginRoute(userDao, AuthRepository(), onNavigateToRegister = {}, onNavigateToForgotPassword = {}, onLoginSuccess = { home = it })
        }
        compose.onNodeWithText("登录").performClick()
        waitForText("请填写用户名/邮箱和密码。")

        field("用户名 / 邮箱").performTextInput("alice")
        field("密码").performTextInput("wrong-password")
        compose.onNodeWithText("登录").performClick()
        waitForText("账号或密码错误")

        field("用户名 / 邮箱").performTextReplacement("troll")
        field("密码").performTextReplacement("troll123")
        compose.onNodeWithText("登录").performClick()
        waitForText("账号已被封禁")
        compose.onNodeWithText("封禁原因：多次发布违规内容", substring = true).assertExists()
        compose.onNodeWithText("我知道了").performClick()

        field("用户名 / 邮箱").performTextReplacement("alice@game-hub.example")
        field("密码").performTextReplacement("alice123")
        compose.onNodeWithText("登录").performClick()
        compose.waitWhileDrawing { home != null }
        assertEquals("alice", home!!.username)
        val stored = runBlocking { userDao.getLastUser() }!!
        assertEquals("alice123", stored.password)
        assertTrue(stored.isLoggedIn && SessionManager.hasSession())
    }

    @Test
    fun registerWithMailedCodeCountsDownAndGoesStraightIn() {
        var home: UserEntity? = null
        compose.setContent {
            RegisterRoute(userDao, AuthRepository(), onNavigateToLogin = {}, onRegisterSuccess = { home = it })
        }
        val email = "carol@game-hub.example"
        field("邮箱").performTextInput(email)
        field("用户名").performTextInput("carol")
        field("密码").performTextInput("carol123")
        field("确认密码").performTextInput("carol123")
        sendButton().performClick()
        compose.waitWhileDrawing { StandIn.lastCode(email) != null }
        compose.waitUntil(5_000) { compose.onAllNodes(countdownLabel).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(countdownLabel).assertIsNotEnabled()

        field("验证码").performTextInput(StandIn.lastCode(email)!!)
        compose.onNodeWithText("注册").performClick()
        compose.waitWhileDrawing { home != null }
        assertEquals("carol", home!!.username)
        assertEquals(email, runBlocking { userDao.getLastUser() }!!.email)
    }

    @Test
    fun resetPasswordWithMailedCodeThenLogsInWithTheNewOne() {
        var backToLogin = false
        compose.setContent {
            ForgotPasswordRoute(AuthRepository(), onNavigateToLogin = { backToLogin = true })
        }
        val email = "alice@game-hub.example"
        field("邮箱").performTextInput(email)
        sendButton().performClick()
        compose.waitWhileDrawing { StandIn.lastCode(email) != null }
        // The keyboard's Next on the code field moves on to the new password; nothing is sent yet.
        field("验证码").performTextInput(StandIn.lastCode(email)!!)
        field("验证码").performImeAction()
        field("新密码").assertIsFocused()
        compose.onNodeWithText("请填写所有必填项。").assertDoesNotExist()
        field("新密码").performTextInput("alice-new1")
        field("确认新密码").performTextInput("alice-new2")
        compose.onNodeWithText("重置密码").performClick()
        waitForText("两次输入的密码不一致。")

        field("确认新密码").performTextReplacement("alice-new1")
        compose.onNodeWithText("重置密码").performClick()
        compose.waitWhileDrawing { backToLogin }
        runBlocking {
            assertTrue(AuthRepository().login("alice", "alice123").isFailure)
            assertEquals("alice", AuthRepository().login("alice", "alice-new1").getOrThrow().username)
        }
    }

    @Test
    fun splashAutoLogsInTheCachedUserElseGoesToLogin() {
        runBlocking { persistLoggedInUser(userDao, TestDevice.login("bob", "bob12345")) }
        var outcome = ""
        var round by mutableIntStateOf(0)
        compose.setContent {
            key(round) {
                SplashRoute(
                    userDao, AuthRepository(), statusLoaded = true, softwareEnabled = true,
                    // Round 1 stands for a forced update (App passes versionMatched = false then).
                    versionMatched = round != 1,
                    onNavigateToLogin = { outcome = "login" },
                    onNavigateToHome = { outcome = "home:" + it.username },
                )
            }
        }
        compose.waitWhileDrawing { outcome.isNotEmpty() }
        assertEquals("home:bob", outcome)
        assertTrue(SessionManager.hasSession() && runBlocking { userDao.getLastUser() }!!.isLoggedIn)

        outcome = ""
        round = 1
        compose.waitWhileDrawing { outcome.isNotEmpty() }
        assertEquals("login", outcome)

        runBlocking { userDao.deleteAllUsers() }
        outcome = ""
        round = 2
        compose.waitWhileDrawing { outcome.isNotEmpty() }
        assertEquals("login", outcome)
    }
}
