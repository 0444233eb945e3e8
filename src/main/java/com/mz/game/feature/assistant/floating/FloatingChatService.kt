package com.mz.game.feature.assistant.floating

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.WindowManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.mz.game.R
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.ui.theme.CommunityTheme

/**
 * 悬浮助手的服务：在系统悬浮窗里托管悬浮球 / 小窗 / 语音全屏（[FloatingOverlayUi]）。
 * 运行期间 [instance] 指向自己，会话据此判断悬浮窗是否开着（开着时由悬浮窗自己朗读）。
 * 前台服务（常驻通知）；启动 Intent 的 [INITIAL_MODE] 决定形态，[AUTO_ENTER_VOICE_CHAT]（桌面小组件）直接进语音全屏。
 */
class FloatingChatService : Service() {
    private lateinit var windowManager: WindowManager
    private var view: ComposeView? = null
    private var owner: OverlayLifecycleOwner? = null
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply {
        gravity = Gravity.TOP or Gravity.START
        x = 24
        y = 240
    }

    /** 当前形态。 */
    var mode by mutableStateOf(FloatingMode.BALL)
        private set

    // Small-window size in px; the resize handle changes it.
    private var windowWidth = 0
    private var windowHeight = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        val density = resources.displayMetrics.density
        windowWidth = (320 * density).toInt()
        windowHeight = (460 * density).toInt()
        startForeground(NOTIFICATION_ID, notification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val wanted = intent?.getStringExtra(INITIAL_MODE)
            ?.let { name -> FloatingMode.entries.firstOrNull { it.name == name } }
        val voice = intent?.getBooleanExtra(AUTO_ENTER_VOICE_CHAT, false) == true
        show(if (voice) FloatingMode.FULLSCREEN else wanted ?: mode)
        return START_NOT_STICKY
    }

    /** 显示悬浮窗（还没加到窗口时加上）并切到 [target] 形态。 */
    fun show(target: FloatingMode) {
        mode = target
        val current = view
        if (current == null) {
            val lifecycleOwner = OverlayLifecycleOwner()
            val compose = ComposeView(this).apply {
                setViewTreeLifecycleOwner(lifecycleOwner)
                setViewTreeViewModelStoreOwner(lifecycleOwner)
                setViewTreeSavedStateRegistryOwner(lifecycleOwner)
                setContent {
                    CommunityTheme {
                        FloatingOverlayUi(
                            session = AssistantChatSession.get(this@FloatingChatService),
                            mode = mode,
                            onModeChange = { show(it) },
                            onClose = { stopSelf() },
                            onMove = { dx, dy -> move(dx, dy) },
                            onResize = { dw, dh -> resize(dw, dh) },
                            onInputFocus = { focus(it) },
                        )
                    }
                }
            }
            lifecycleOwner.handleEvent(Lifecycle.Event.ON_CREATE)
            lifecycleOwner.handleEvent(Lifecycle.Event.ON_START)
            lifecycleOwner.handleEvent(Lifecycle.Event.ON_RESUME)
            owner = lifecycleOwner
            view = compose
            layoutFor(target)
            windowManager.addView(compose, params)
        } else {
            layoutFor(target)
            windowManager.updateViewLayout(current, params)
        }
    }

    /** 形态对应的窗口大小：球随内容，小窗按 [windowWidth]×[windowHeight]，语音全屏铺满。 */
    private fun layoutFor(target: FloatingMode) {
        when (target) {
            FloatingMode.BALL -> {
                params.width = WindowManager.LayoutParams.WRAP_CONTENT
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
            }
            FloatingMode.WINDOW -> {
                params.width = windowWidth
                params.height = windowHeight
            }
            FloatingMode.FULLSCREEN -> {
                params.width = WindowManager.LayoutParams.MATCH_PARENT
                params.height = WindowManager.LayoutParams.MATCH_PARENT
                params.x = 0
                params.y = 0
            }
        }
        if (target != FloatingMode.WINDOW) focusable(false)
    }

    private fun move(dx: Float, dy: Float) {
        if (mode == FloatingMode.FULLSCREEN) return
        params.x += dx.toInt()
        params.y += dy.toInt()
        view?.let { windowManager.updateViewLayout(it, params) }
    }

    private fun resize(dw: Float, dh: Float) {
        if (mode != FloatingMode.WINDOW) return
        val density = resources.displayMetrics.density
        windowWidth = (windowWidth + dw.toInt()).coerceAtLeast((220 * density).toInt())
        windowHeight = (windowHeight + dh.toInt()).coerceAtLeast((260 * density).toInt())
        params.width = windowWidth
        params.height = windowHeight
        view?.let { windowManager.updateViewLayout(it, params) }
    }

    /** 输入框拿到焦点时让窗口可获焦（弹出输入法），失焦时还原，不挡其他应用的按键。 */
    private fun focus(focused: Boolean) {
        focusable(focused)
        view?.let { windowManager.updateViewLayout(it, params) }
    }

    private fun focusable(on: Boolean) {
        params.flags = if (on) params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
        else params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        params.softInputMode = if (on) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        else WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
    }

    private fun notification() = run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "悬浮助手", NotificationManager.IMPORTANCE_LOW),
            )
        }
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_assistant_mic)
            .setContentTitle("萌宅助手")
            .setContentText("悬浮助手运行中")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    override fun onDestroy() {
        view?.let { runCatching { windowManager.removeView(it) } }
        view = null
        owner?.destroy()
        owner = null
        instance = null
        super.onDestroy()
    }

    companion object {
        /** 启动时要进入的形态（[FloatingMode] 的名字）。 */
        const val INITIAL_MODE = "INITIAL_MODE"

        /** 桌面小组件：进语音全屏并直接开始语音对话。 */
        const val AUTO_ENTER_VOICE_CHAT = "AUTO_ENTER_VOICE_CHAT"

        private const val CHANNEL_ID = "mz_assistant_floating"
        private const val NOTIFICATION_ID = 0x4d5a

        /** 正在运行的服务；没开悬浮窗时为 null。 */
        @Volatile
        var instance: FloatingChatService? = null
            private set
    }
}
