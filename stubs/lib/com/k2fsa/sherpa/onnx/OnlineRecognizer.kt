// Stand-in for the sherpa-onnx Android library (com.k2fsa.sherpa.onnx: JNI over onnxruntime), which is
// not served here. Only the members feature/assistant/media/stt/SherpaStreamingAsr.kt calls. The model's
// files are loaded, but the native recognizer cannot run, so no speech is ever recognized: streams take
// audio and results stay empty.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager
import java.io.File

data class FeatureConfig(var sampleRate: Int = 16000, var featureDim: Int = 80)

data class OnlineTransducerModelConfig(var encoder: String = "", var decoder: String = "", var joiner: String = "")

data class OnlineModelConfig(
    var transducer: OnlineTransducerModelConfig = OnlineTransducerModelConfig(),
    var tokens: String = "",
    var numThreads: Int = 1,
)

data class OnlineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OnlineModelConfig = OnlineModelConfig(),
    var enableEndpoint: Boolean = true,
)

/** One recognition result. */
class OnlineRecognizerResult(val text: String)

/** Audio fed to the recognizer; counts the samples it was given. */
class OnlineStream {
    var samplesAccepted: Long = 0
        private set

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        samplesAccepted += samples.size
    }

    fun release() = Unit
}

/**
 * The recognizer. It loads the model's files as the native one does (from [assetManager] when given, else from
 * the file system; a missing one fails) and reads the token table (`<symbol> <id>` a line); without the native
 * model it never has frames ready and never finds text.
 */
class OnlineRecognizer(assetManager: AssetManager? = null, val config: OnlineRecognizerConfig) {
    init {
        fun open(path: String) = assetManager?.open(path) ?: File(path).inputStream()
        val model = config.modelConfig
        for (path in listOf(model.transducer.encoder, model.transducer.decoder, model.transducer.joiner)) {
            open(path).use { require(it.read() >= 0) { "empty model file $path" } }
        }
        val tokens = open(model.tokens).bufferedReader().useLines { lines -> lines.count { it.trim().split(' ').size == 2 } }
        require(tokens > 0) { "no tokens in ${model.tokens}" }
    }

    fun createStream(): OnlineStream = OnlineStream()
    fun isReady(stream: OnlineStream): Boolean = false
    fun decode(stream: OnlineStream) = Unit
    fun isEndpoint(stream: OnlineStream): Boolean = false
    fun reset(stream: OnlineStream) = Unit
    fun getResult(stream: OnlineStream): OnlineRecognizerResult = OnlineRecognizerResult("")
    fun release() = Unit
}
