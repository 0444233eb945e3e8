package com.mz.game.feature.assistant.floating

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.mz.game.R
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.lan.LanApiServer
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore

/**
 * 助手的常驻前台服务（麦克风）：开了后台唤醒或局域网 API 时运行，两样都关时停下。
 * 开着唤醒时跑 [WakeSpeechLoop]（听到唤醒词就开语音全屏，按设置先开新对话）；
 * 启动或同步时让 [LanApiServer] 跟上「局域网 API」设置。
 */
class AssistantRuntimeService : Service() {
    private var wakeLoop: WakeSpeechLoop? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startForeground(NOTIFICATION_ID, notification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val store = AiOnboardingStore(this)
        LanApiServer.get(this).sync()
        if (store.wakeEnabled()) {
            val loop = wakeLoop ?: WakeSpeechLoop(this) {
                if (AiOnboardingStore(this).wakeCreateNewChat()) AssistantChatSession.get(this).resetChat()
                FloatingChatLauncher.startVoice(this)
            }.also { wakeLoop = it }
            loop.start()
        } else {
            wakeLoop?.stop()
            wakeLoop = null
        }
        return START_STICKY
    }

    override fun onDestroy() {
        wakeLoop?.stop()
        wakeLoop = null
        LanApiServer.stop()
        super.onDestroy()
    }

    private fun notification() = run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "助手常驻", NotificationManager.IMPORTANCE_LOW),
            )
        }
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_assistant_mic)
            .setContentTitle("萌宅助手")
            .setContentText("后台唤醒 / 局域网 API 运行中")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "mz_assistant_runtime"
        private const val NOTIFICATION_ID = 0x4d5b

        private fun wanted(context: Context): Boolean {
            val store = AiOnboardingStore(context)
            return store.wakeEnabled() || store.lanApiEnabled()
        }

        /** 需要时（唤醒或局域网 API 开着）启动服务；已在运行时让它按新设置同步。 */
        fun start(context: Context) {
            if (!wanted(context)) return
            runCatching {
                ContextCompat.startForegroundService(context, Intent(context, AssistantRuntimeService::class.java))
            }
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
