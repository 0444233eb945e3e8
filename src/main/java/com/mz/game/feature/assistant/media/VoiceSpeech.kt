package com.mz.game.feature.assistant.media

import android.content.Context
import com.mz.game.feature.assistant.media.stt.SherpaStreamingAsr
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 一次语音输入：用端上 Sherpa 流式识别听一句话，边听边回调 [onPartial]，说完回调 [onFinal]。
 * [listening] 表示是否正在听；回调都在主线程。
 */
class VoiceSpeech(
    context: Context,
    private val onPartial: (String) -> Unit,
    private val onFinal: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val onListeningChange: (Boolean) -> Unit,
) {
    private val app = context.applicationContext
    private val state = MutableStateFlow(false)
    private var run = 0
    val listening: StateFlow<Boolean> = state.asStateFlow()

    fun start() {
        if (state.value) return
        setListening(true)
        val mine = ++run
        SherpaStreamingAsr.start(
            app,
            false,
            onPartial,
            onFinal,
            { if (run == mine) setListening(false) },
            { msg -> onError(msg) },
            null,
        )
    }

    fun stop() {
        SherpaStreamingAsr.stop()
        setListening(false)
    }

    private fun setListening(on: Boolean) {
        if (state.value == on) return
        state.value = on
        onListeningChange(on)
    }
}
