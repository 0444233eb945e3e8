package com.mz.game.feature.assistant.media.stt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 端上流式中文识别：麦克风 16 kHz 单声道 PCM 喂给 sherpa-onnx 在线识别器（模型由 [SherpaModelStore] 准备）。
 * 同一时间只有一路识别；回调都在主线程。
 */
object SherpaStreamingAsr {
    private const val SAMPLE_RATE = 16_000

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val main = Handler(Looper.getMainLooper())
    private var job: Job? = null

    @Volatile
    private var recognizer: OnlineRecognizer? = null

    /**
     * 开始听：[onPartial] 随识别推进给出当前句，[onFinal] 在一句话结束（端点）时给出整句；
     * [continuous] 为 false 时说完一句就停。结束（含出错、[stop]）时调用 [onEnd]。
     */
    fun start(
        context: Context,
        continuous: Boolean,
        onPartial: (String) -> Unit,
        onFinal: (String) -> Unit,
        onEnd: () -> Unit,
        onError: ((String) -> Unit)? = null,
        onReady: (() -> Unit)? = null,
    ) {
        val previous = job
        stop()
        val app = context.applicationContext
        job = scope.launch {
            previous?.join()
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                main.post { onError?.invoke("没有麦克风权限"); onEnd() }
                return@launch
            }
            val rec = try {
                recognizer ?: load(app).also { recognizer = it }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                main.post { onError?.invoke("语音模型加载失败：" + e.message.orEmpty()); onEnd() }
                return@launch
            }
            val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, SAMPLE_RATE / 5) * 2,
            )
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                main.post { onError?.invoke("麦克风打不开"); onEnd() }
                return@launch
            }
            val stream = rec.createStream()
            try {
                record.startRecording()
                main.post { onReady?.invoke() }
                // 0.1 s of audio per read.
                val buffer = ShortArray(SAMPLE_RATE / 10)
                var last = ""
                while (isActive) {
                    val n = record.read(buffer, 0, buffer.size)
                    if (n <= 0) {
                        delay(50)
                        continue
                    }
                    stream.acceptWaveform(FloatArray(n) { buffer[it] / 32768f }, SAMPLE_RATE)
                    while (rec.isReady(stream)) rec.decode(stream)
                    val text = rec.getResult(stream).text.trim()
                    if (text.isNotBlank() && text != last) {
                        last = text
                        main.post { onPartial(text) }
                    }
                    if (rec.isEndpoint(stream)) {
                        if (text.isNotBlank()) main.post { onFinal(text) }
                        rec.reset(stream)
                        last = ""
                        if (!continuous) break
                    }
                }
            } finally {
                runCatching { record.stop() }
                record.release()
                stream.release()
                main.post { onEnd() }
            }
        }
    }

    /** 停止当前识别（没有在听时什么也不做）。 */
    fun stop() {
        job?.cancel()
    }

    private suspend fun load(context: Context): OnlineRecognizer {
        val model = SherpaModelStore.ensure(context)
        val config = OnlineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = SAMPLE_RATE, featureDim = 80),
            modelConfig = OnlineModelConfig(
                transducer = OnlineTransducerModelConfig(model.encoder, model.decoder, model.joiner),
                tokens = model.tokens,
                numThreads = 2,
            ),
            enableEndpoint = true,
        )
        return OnlineRecognizer(model.assetManager, config)
    }
}
