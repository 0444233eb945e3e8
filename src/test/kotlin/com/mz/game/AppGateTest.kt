package com.mz.game

import android.app.Application
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.local.persistLoggedInUser
import com.mz.game.data.remote.ApiEmergencyBootstrap
import com.mz.game.data.remote.DomainProbeResult
import com.mz.game.data.remote.dto.AppStatus
import com.mz.game.data.repository.AuthRepository
import com.mz.game.data.repository.NotificationRepository
import com.mz.game.standin.StandIn
import com.mz.game.testing.MainThreadComposeRule
import com.mz.game.testing.TestDevice
import com.mz.game.ui.component.AppStatusOverlay
import com.mz.game.ui.component.EmergencyDomainDialog
import com.mz.game.ui.component.EmergencyDomainDialogMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** App()'s gates: the status dialogs, the route check and its dialog, session expiry, log out. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h1800dp")
class AppGateTest {
    @get:Rule
    val compose = MainThreadComposeRule()

    private val userDao by lazy { UserDatabase.getInstance(TestDevice.context).userDao() }

    @Before
    fun setUp() {
        TestDevice.start()
        runBlocking { userDao.deleteAllUsers() }
    }

    private fun gone(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()

    private fun shows(text: String) = compose.waitUntil(5_000) { !gone(text) }

    @Test
    fun statusOverlayShowsOneDialogInPriorityOrderAndEachDismissWorks() {
        val base = AppStatus.defaultEnabled()
        var status by mutableStateOf(base.copy(requiredVersion = "5.00"))
        var loggedIn by mutableStateOf(false)
        var forceDismissed by mutableStateOf(false)
        var homeDismissed by mutableStateOf(false)
        var optionalDismissed by mutableStateOf(false)
        var exited = false
        compose.setContent {
            AppStatusOverlay(
                status = status, visible = true, currentVersion = "4.00", isLoggedIn = loggedIn,
                forceDismissed = forceDismissed, homeDismissed = homeDismissed, optionalDismissed = optionalDismissed,
                onForceAnnouncementDismiss = { forceDismissed = true },
                onHomeAnnouncementDismiss = { homeDismissed = true },
                onOptionalUpdateDismiss = { optionalDismissed = true },
                onSoftwareDisabledExit = { exited = true },
            )
        }
        // Forced update: no way out but the update button.
        shows("需要更新新版本")
        assertTrue(gone("已知晓"))

        status = base.copy(latestVersion = "4.10", softwareEnabled = false, softwareDisabledReason = "维护中")
        shows("发现新版本")
        compose.onNodeWithText("已知晓").performClick()
        compose.waitWhileDrawing { optionalDismissed }
        shows("维护中")
        compose.onNodeWithText("好的").performClick()
        compose.waitWhileDrawing { exited }

        status = base.copy(announcementTitle = "停服公告", announcementContent = "今晚维护", announcementForceShow = true)
        compose.onNodeWithText("确定（5）").performClick()
        compose.waitWhileDrawing { forceDismissed }

        status = base.copy(announcementTitle = "新活动", announcementContent = "欢迎参加")
        compose.waitForIdle()
        assertTrue(gone("新活动"))
        loggedIn = true
        shows("新活动")
        compose.onNodeWithText("确定").performClick()
        compose.waitWhileDrawing { homeDismissed }
    }

    @Test
    fun routeCheckPassesAgainstTheStandInAndTheDialogAnswersBothWays() {
        // The primary host answers through the stand-in, so App() goes on without an offer. (An offer
        // would stop at ApiEmergencyDomain.md5Hex: its algorithm name is a hidden string.)
        ApiEmergencyBootstrap.emergencyPrecheck()
        assertEquals(ApiEmergencyBootstrap.Decision.Ready, ApiEmergencyBootstrap.emergencyDecision("4.00"))

        var mode by mutableStateOf(EmergencyDomainDialogMode.Initial)
        var switching by mutableStateOf(false)
        val answers = mutableListOf<Boolean>()
        compose.setContent {
            EmergencyDomainDialog(
                mode = mode, reasonLabel = DomainProbeResult.Timeout.userLabel(), switching = switching,
                onPrimaryAction = { answers += true }, onSecondaryAction = { answers += false },
            )
        }
        shows("主站连接失败（连接超时），是否切换路线？")
        compose.onNodeWithText("切换路线").performClick()
        switching = true
        compose.onNodeWithText("切换中...").assertIsNotEnabled()
        switching = false
        mode = EmergencyDomainDialogMode.RetryNext
        compose.onNodeWithText("返回原连接").performClick()
        assertEquals(listOf(true, false), answers)
    }

    @Test
    fun any401EndsTheSessionAndReturnsToLoginWithToast() {
        val user = TestDevice.login("alice")
        runBlocking { persistLoggedInUser(userDao, user) }
        val loggedInUser = mutableStateOf<UserEntity?>(user)
        val currentScreen = mutableStateOf(AppScreen.Home)
        var collecting = false
        compose.setContent {
            val context = LocalContext.current
            // As App() collects it.
            LaunchedEffect(Unit) {
                collecting = true
                SessionManager.sessionExpired.collect {
                    if (loggedInUser.value != null) SessionExpiredCollector(context, loggedInUser, currentScreen).emit(it)
                }
            }
        }
        compose.waitWhileDrawing { collecting }
        // The server drops every session (token expired); the next protected call gets a 401.
        synchronized(StandIn.db) { StandIn.db.sessions.clear() }
        runBlocking { NotificationRepository().fetchUnreadCount() }
        compose.waitWhileDrawing { currentScreen.value == AppScreen.Login }
        assertNull(loggedInUser.value)
        assertEquals("登录已过期，请重新登录。", ShadowToast.getTextOfLatestToast())
        assertFalse(SessionManager.hasSession())
    }

    @Test
    fun logoutEndsTheServerSessionAndForgetsTheLocalUser() {
        val repository = AuthRepository()
        runBlocking { persistLoggedInUser(userDao, TestDevice.login("bob", "bob12345")) }
        var loggedOut = false
        // HomeRoute's log-out action.
        runBlocking { logoutAndNavigate(repository) { loggedOut = true } }
        assertTrue(loggedOut)
        assertFalse(SessionManager.hasSession())
        assertNull(runBlocking { userDao.getLastUser() })
        assertTrue(synchronized(StandIn.db) { StandIn.db.sessions.isEmpty() })
    }
}
