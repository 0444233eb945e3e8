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

/** The community overlays of the shell: hot post detail and editor, user profiles and follow lists, reached from the 热点 tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [MainLooperToast::class])
class ShellSocialTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app = AppHost(rule)

    @After fun tearDown() = app.close()

    @Test fun hotPostDetailFromTheFeed() {
        app.launchAndLogin().tap("热点").tap("方块消消乐第 30 关攻略")
        app.waitFor("全部回复 1").waitFor("很实用，谢谢").waitFor("level30-notes.zip")
    }

    @Test fun hotPostEditorFromTheFeed() {
        app.launchAndLogin().tap("热点").tap("发帖")
        app.waitFor("选择类型并填写标题与正文").waitFor("发布")
    }

    @Test fun profileAndFollowersFromAnAuthor() {
        app.launchAndLogin().tap("热点").tap("小鲍")
        app.waitFor("@bob").waitFor("攻略爱好者").waitFor("像素跑者")
        app.tap("粉丝").waitFor("暂无粉丝")
    }
}
