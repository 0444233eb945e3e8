/*
 * Creates a new session for every request. As soon as the session is shown, it starts voice chat
 * through FloatingChatLauncher and then finishes itself, so no system session stays open.
 */
package com.mz.game.feature.assistant.floating

import android.content.Context
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.service.voice.VoiceInteractionSessionService

/** 系统助理触发时直接弹出应用内悬浮窗。 */
class MzVoiceInteractionSessionService : VoiceInteractionSessionService() {

    override fun onNewSession(args: Bundle?): VoiceInteractionSession = Session(this)

    private class Session(context: Context) : VoiceInteractionSession(context) {

        override fun onShow(args: Bundle?, showFlags: Int) {
            super.onShow(args, showFlags)
            FloatingChatLauncher.startVoice(context)
            finish()
        }

        override fun onHide() {
            super.onHide()
            finish()
        }
    }
}
