package com.mz.game.feature.assistant.floating

import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import com.mz.game.feature.assistant.media.stt.SherpaStreamingAsr

/**
 * The recognition service the system assistant entry names (`mz_voice_interaction.xml`): it hands
 * one utterance to the app's own recognizer, [SherpaStreamingAsr], and reports its sentence back.
 */
class MzRecognitionService : RecognitionService() {

    override fun onStartListening(recognizerIntent: Intent?, listener: Callback) {
        var answered = false
        SherpaStreamingAsr.start(
            this,
            continuous = false,
            onPartial = { listener.partialResults(results(it)) },
            onFinal = {
                answered = true
                listener.results(results(it))
            },
            onEnd = { if (!answered) listener.error(SpeechRecognizer.ERROR_NO_MATCH) },
            onError = {
                answered = true
                listener.error(SpeechRecognizer.ERROR_CLIENT)
            },
            onReady = { listener.readyForSpeech(Bundle()) },
        )
    }

    override fun onStopListening(listener: Callback) = SherpaStreamingAsr.stop()

    override fun onCancel(listener: Callback) = SherpaStreamingAsr.stop()

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }
}
