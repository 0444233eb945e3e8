/*
 * Binds every placed home-screen widget so that a tap starts FloatingChatService with extras
 * asking for fullscreen mode and automatic entry into voice chat.
 */
package com.mz.game.feature.assistant.floating

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.RemoteViews
import com.mz.game.R

/**
 * 桌面语音助手 Widget（点一下启动浮窗服务，以全屏模式打开并自动进入语音聊天）。
 */
class VoiceAssistantWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val intent = Intent(context, FloatingChatService::class.java).apply {
            putExtra("INITIAL_MODE", "FULLSCREEN")
            putExtra("AUTO_ENTER_VOICE_CHAT", true)
        }
        // From API 26 a foreground-service PendingIntent is used, because a plain background
        // service start can be refused there. The fixed request code plus FLAG_UPDATE_CURRENT
        // reuse one PendingIntent and refresh its extras. FLAG_IMMUTABLE stops the widget host
        // from altering them.
        val pending = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingIntent.getForegroundService(
                context, 0x29,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        } else {
            PendingIntent.getService(
                context, 0x29, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.widget_voice_assistant)
            views.setOnClickPendingIntent(R.id.widget_voice_root, pending)
            appWidgetManager.updateAppWidget(widgetId, views)
        }
    }
}
