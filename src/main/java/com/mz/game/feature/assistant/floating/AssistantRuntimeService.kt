package com.mz.game.feature.assistant.floating

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.mz.game.feature.assistant.lan.LanApiServer
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore

/**
 * 助手的常驻服务：开了后台唤醒或局域网 API 时运行，两样都关时停下。
 * 启动或同步时让 [LanApiServer] 跟上「局域网 API」设置。
 */
class AssistantRuntimeService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LanApiServer.get(this).sync()
        return START_STICKY
    }

    override fun onDestroy() {
        LanApiServer.stop()
        super.onDestroy()
    }

    companion object {
        private fun wanted(context: Context): Boolean {
            val store = AiOnboardingStore(context)
            return store.wakeEnabled() || store.lanApiEnabled()
        }

        /** 需要时（唤醒或局域网 API 开着）启动服务。 */
        fun start(context: Context) {
            if (!wanted(context)) return
            runCatching { context.startService(Intent(context, AssistantRuntimeService::class.java)) }
        }

        /** 按当前设置启动或停止服务。 */
        fun sync(context: Context) {
            if (wanted(context)) {
                start(context)
            } else {
                context.stopService(Intent(context, AssistantRuntimeService::class.java))
                LanApiServer.get(context).sync()
            }
        }
    }
}
