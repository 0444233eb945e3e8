package com.mz.game.feature.assistant.floating

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * 悬浮助手的服务：在系统悬浮窗里托管悬浮球 / 小窗 / 语音全屏（[FloatingOverlayUi]）。
 * 运行期间 [instance] 指向自己，会话据此判断悬浮窗是否开着（开着时由悬浮窗自己朗读）。
 */
class FloatingChatService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    companion object {
        /** 启动时要进入的形态（[FloatingMode] 的名字）。 */
        const val INITIAL_MODE = "initial_mode"

        /** 正在运行的服务；没开悬浮窗时为 null。 */
        @Volatile
        var instance: FloatingChatService? = null
            private set
    }
}
