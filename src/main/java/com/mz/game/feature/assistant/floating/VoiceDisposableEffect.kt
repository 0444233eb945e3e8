/*
 * Acts as a disposable effect result. On disposal it stops the given speech voice first, then the
 * shared AssistantTts.
 */
package com.mz.game.feature.assistant.floating

import androidx.compose.runtime.DisposableEffectResult
import com.mz.game.feature.assistant.media.VoiceSpeech
import com.mz.game.feature.assistant.voice.AssistantTts

/** 退出悬浮窗时停止朗读，避免后台仍在 TTS。 */
internal class VoiceDisposableEffect(
    private val voice: VoiceSpeech,
) : DisposableEffectResult {
    override fun dispose() {
        voice.stop()
        AssistantTts.stop()
    }
}
