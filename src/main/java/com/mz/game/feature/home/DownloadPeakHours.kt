package com.mz.game.feature.home

import java.time.LocalTime

/** 下载晚高峰时段（本地时间 19:00–23:00），首页在此期间显示限速提示。 */
internal object DownloadPeakHours {
    private const val START_HOUR = 19
    private const val END_HOUR = 23

    fun isActive(): Boolean = LocalTime.now().hour in START_HOUR until END_HOUR
}
