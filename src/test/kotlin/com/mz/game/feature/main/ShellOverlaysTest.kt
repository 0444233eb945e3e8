package com.mz.game.feature.main

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.google.gson.JsonObject
import com.mz.game.standin.StandIn
import com.mz.game.testing.AppHost
import com.mz.game.testing.MainLooperToast
import com.mz.game.testing.TestDevice
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The shell's full-screen overlays of the store and the account, each opened through the running app's
 * own buttons (top bar, home page, Mine menu) after logging in, showing the content it loads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [MainLooperToast::class])
class ShellOverlaysTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppHost(rule)

    @After fun tearDown() = app.close()

    @Test fun gameDetailFromHome() {
        app.launchAndLogin().tap("星落远征")
        app.waitFor("3人评分").waitFor("交流区").waitFor("在坠落的星辰间展开冒险")
    }

    @Test fun searchFindsAGameAndOpensIt() {
        app.launchAndLogin().tap("搜索").waitFor("搜索历史")
        app.type("0", "消消乐").imeAction()
        app.tap("方块消消乐").waitFor("游戏详情").waitFor("休闲益智")
    }

    @Test fun backClosesATagSearchOverAGamesDetail() {
        app.launchAndLogin().tap("星落远征").waitFor("3人评分")
        // The tags scrolled up from under the bottom 下载 bar.
        app.scrollTo("独立游戏开发者")
        app.tap("单机").waitFor("有没有好玩的 PC 单机？")
        app.back().waitGone("有没有好玩的 PC 单机？").waitFor("3人评分")
    }

    @Test fun packageGuardFromTheHomeEntry() {
        // The user allowed this app to install apps (the device's part).
        app.launchAndLogin(beforeStart = { shadowOf(TestDevice.context.packageManager).setCanRequestPackageInstalls(true) })
        app.tap("改包").waitFor("改包完成，请在系统界面完成安装")
    }

    @Test fun notificationsFromTheBell() {
        app.launchAndLogin().tap("消息")
        app.waitFor("你的投稿《星落远征》已通过").waitFor("全部已读")
    }

    @Test fun downloadsFromTheTopBar() {
        app.launchAndLogin().tap("下载管理")
        // The manager's own page (back arrow, no bottom bar); its list is whatever this device downloaded.
        app.waitGone("聚合").waitGone("[搜索]")
        check("下载管理" in app.texts()) { app.texts().joinToString(" | ") }
    }

    @Test fun favouritesFromTheTopBar() {
        app.launchAndLogin().tap("收藏")
        app.waitFor("收藏的游戏").waitFor("共 1 个收藏").waitFor("极速清理")
    }

    @Test fun sectionListFromHome() {
        app.launchAndLogin()
        app.scrollTo("最热")
        app.waitFor("最热")
        // The 更多 beside the 最热 header (each section's header has one).
        val header = rule.onNode(hasText("最热")).fetchSemanticsNode().boundsInRoot
        rule.onAllNodes(hasText("更多")).fetchSemanticsNodes()
            .minBy { kotlin.math.abs(it.boundsInRoot.center.y - header.center.y) }
            .let { more -> rule.onNode(SemanticsMatcher("更多 of 最热") { it.id == more.id }).performClick() }
        app.waitFor("共 ")
    }

    @Test fun settingsFromMine() {
        app.launchAndLogin().tap("我的").tap("软件设置")
        app.waitFor("账号：alice").waitFor("保存昵称")
    }

    @Test fun luguHelpFromMine() {
        app.launchAndLogin().tap("我的").tap("Lugu问题点我(没有不用理)")
        app.waitFor("Lugu 使用帮助").waitFor("打开炼妖壶")
    }

    @Test fun uploadFromMine() {
        app.launchAndLogin().tap("我的").tap("上传游戏")
        app.waitFor("上传应用").waitFor("分步上传，更快过审")
    }

    @Test fun myUploadsFromMine() {
        app.launchAndLogin().tap("我的").tap("我的上传")
        app.waitFor("退回原因：截图与内容不符").waitFor("旧日赛车")
    }

    @Test fun reviewCenterFromMineForAReviewer() {
        app.launchAndLogin("reviewer", "review123").tap("我的").tap("内容审核")
        app.waitFor("审核中心").waitFor("塔防纪元")
    }

    @Test fun assistantFromMine() {
        app.launchAndLogin().tap("我的").tap("AI 助手")
        app.waitFor("有什么想问的").waitFor("输入指令或问题...")
    }

    @Test fun permissionCenterListsItsGrantsAndTheTerminalRow() {
        app.launchAndLogin().tap("我的").tap("AI 助手").waitFor("输入指令或问题...")
        app.tap("展开工具栏").tap("权限")
        app.waitFor("存储权限").waitFor("还没装。点这里下载终端环境")
        // The install stops at the runtime's blank library names, with a blank reason (README, hidden strings).
        app.tap("安装终端").waitFor("安装失败: ")
    }

    @Test fun characterMarketFromAHomeCard() {
        app.launchAndLogin().tap("毒舌猫娘")
        app.waitFor("嘴上嫌弃，其实很关心你的猫娘")
        check("置顶推荐" !in app.texts()) { "the market covers the home page" }
    }

    @Test fun sponsorDialogFromTheHomeCard() {
        app.launchAndLogin(beforeStart = {
            StandIn.db.config.sponsor = (StandIn.db.config.sponsor ?: JsonObject()).apply { addProperty("enabled", true) }
        })
        app.tap("赞赏会员可使用加速下载。")
        app.waitFor("下次再说")
    }
}
