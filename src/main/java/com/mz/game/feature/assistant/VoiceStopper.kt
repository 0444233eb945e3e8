/*
 * Disposal result that stops voice speech when its effect leaves composition or restarts.
 */
package com.mz.game.feature.assistant

import androidx.compose.runtime.DisposableEffectResult
import com.mz.game.feature.assistant.media.VoiceSpeech

internal class VoiceStopper(private val voice: VoiceSpeech) : DisposableEffectResult {
    override fun dispose() {
        voice.stop()
    }
}
