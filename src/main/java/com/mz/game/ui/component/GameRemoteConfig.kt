package com.mz.game.ui.component

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 远端下发的界面参数。[announcementTimeout] 是强制公告确认按钮上标出的时长（毫秒）；
 * 状态接口没有这一项，所以一直是默认的 5 秒。
 */
object GameRemoteConfig {
    val announcementTimeout: StateFlow<Long> = MutableStateFlow(5_000L)
}
