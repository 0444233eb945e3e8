package com.mz.game.feature.main

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.mz.game.testing.AppHost
import com.mz.game.testing.MainLooperToast
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The five tabs of the shell, each reached through the bottom bar of the running app (MainActivity,
 * MzApplication, the stand-in), after logging in on the login screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [MainLooperToast::class])
class ShellTabsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppHost(rule)

    @After fun tearDown() = app.close()

    @Test fun homeTabShowsSectionsAndTheTopBar() {
        // The carousel, 活动中心 and 置顶热帖 show after a first login too (App() fetched them before it).
        app.launchAndLogin().waitFor("角色卡市场").waitFor("星落远征 1.2 上线").waitFor("活动中心")
        app.scrollTo("置顶推荐")
        app.waitFor("置顶推荐").waitFor("星落远征").waitFor("置顶热帖")
        listOf("[搜索]", "[消息]", "[收藏]", "[下载管理]").forEach { check(it in app.texts()) { it } }
    }

    @Test fun recommendTab() {
        app.launchAndLogin().tap("推荐")
        app.waitFor("按热度与口碑精选内容").waitFor("像素跑者")
    }

    @Test fun hotTab() {
        app.launchAndLogin().tap("热点")
        app.waitFor("方块消消乐第 30 关攻略").waitFor("星落远征 1.2 更新说明")
    }

    @Test fun comicTab() {
        app.launchAndLogin().tap("聚合")
        app.waitFor("漫画聚合").waitFor("禁漫天堂").waitFor("海风行")
    }

    @Test fun mineTab() {
        app.launchAndLogin().tap("我的")
        app.waitFor("@alice").waitFor("退出登录")
        // The user's own stats and the menu; 内容审核 only for reviewers.
        check("内容审核" !in app.texts())
        // 退出登录 ends the session and goes back to the login screen.
        app.tap("退出登录").waitFor("使用用户名或邮箱登录")
    }
}
