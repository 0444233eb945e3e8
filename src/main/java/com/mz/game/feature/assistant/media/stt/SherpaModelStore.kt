/*
 * Locates the four files of a streaming Chinese speech-recognition model, preferring copies packed
 * in the APK assets and otherwise downloading them into app-private storage. isBundled and isReady
 * are quick checks, while ensure is the entry point that returns a PreparedModel saying where each
 * file lives. ensure sends each missing or undersized file to download, which writes to a .part
 * file, tries the mirrors in order and renames the file into place only after the byte count
 * reaches that file's minimum. One mutex serializes ensure calls, so concurrent callers do not
 * write the same .part file at once.
 */
package com.mz.game.feature.assistant.media.stt

import android.content.Context
import android.content.res.AssetManager
import com.mz.game.data.remote.MzOkHttp
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * sherpa-onnx 流式中文（Zipformer）模型存储与下载。
 *
 * 模型：sherpa-onnx-streaming-zipformer-zh-14M-2023-02-23
 */
object SherpaModelStore {

    /**
     * The same folder name is used inside assets and under filesDir/stt, so both sources keep one
     * relative layout.
     */
    const val MODEL_DIR_NAME = "sherpa-onnx-streaming-zipformer-zh-14M-2023-02-23"
    const val ENCODER = "encoder-epoch-99-avg-1.int8.onnx"
    const val DECODER = "decoder-epoch-99-avg-1.onnx"
    const val JOINER = "joiner-epoch-99-avg-1.int8.onnx"
    const val TOKENS = "tokens.txt"

    /**
     * 文件列表（模型所需 4 个文件）及各自的最小字节数。
     */
    private val files = listOf(
        ModelFile("encoder-epoch-99-avg-1.int8.onnx", minBytes = 4_000_000L),
        ModelFile("decoder-epoch-99-avg-1.onnx", minBytes = 200_000L),
        ModelFile("joiner-epoch-99-avg-1.int8.onnx", minBytes = 80_000L),
        ModelFile("tokens.txt", minBytes = 1_000L),
    )

    /**
     * A second ensure caller waits here, then finds the files already complete and skips
     * downloading.
     */
    private val mutex = Mutex()
    /**
     * The client is built only when first used by a download; the read timeout limits a stall
     * between reads, not the whole transfer.
     */
    private val http: OkHttpClient by lazy {
        MzOkHttp.downloadBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.MINUTES)
            .writeTimeout(2, TimeUnit.MINUTES)
            .build()
    }

    /**
     * When assetManager is null, the four paths are absolute paths under dir().
     */
    data class PreparedModel(
        /** assets 模式下非空，其余路径相对 assets 根目录。 */
        val assetManager: AssetManager?,
        val encoder: String,
        val decoder: String,
        val joiner: String,
        val tokens: String,
    )

    /**
     * minBytes marks a file as truncated: a 150 000-byte decoder is below its 200 000 threshold,
     * so it is fetched again.
     */
    private data class ModelFile(val name: String, val minBytes: Long)

    fun dir(context: Context): File =
        File(context.applicationContext.filesDir, "stt/$MODEL_DIR_NAME").apply { mkdirs() }

    /**
     * 检测 APK 的 assets/ 是否含齐所需全部文件。
     */
    fun isBundled(context: Context): Boolean {
        val am = context.applicationContext.assets
        return files.all { m ->
            runCatching {
                // Any failure to open, such as a missing asset, becomes false, and all() lets one
                // absent file fail the whole check.
                am.open("$MODEL_DIR_NAME/${m.name}").use { it.available() >= 1 }
            }.getOrDefault(false)
        }
    }

    fun isReady(context: Context): Boolean {
        if (isBundled(context)) return true
        val d = dir(context)
        return files.all {
            val f = File(d, it.name)
            f.isFile && f.length() >= it.minBytes
        }
    }

    /**
     * 保证模型就绪：优先用 APK 内置；否则首次按需下载到 filesDir（失败切换镜像）。
     * [onProgress] 在 IO 线程回调 (已下载字节, 总字节, 描述)。
     */
    suspend fun ensure(
        context: Context,
        onProgress: (current: Long, total: Long, message: String) -> Unit = { _, _, _ -> },
    ): PreparedModel = mutex.withLock {
        withContext(Dispatchers.IO) {
            val appCtx = context.applicationContext
            // Bundled assets win even when downloaded copies exist.
            if (isBundled(appCtx)) {
                onProgress(1, 1, "正在加载内置语音模型")
                return@withContext PreparedModel(
                    assetManager = appCtx.assets,
                    encoder = "$MODEL_DIR_NAME/encoder-epoch-99-avg-1.int8.onnx",
                    decoder = "$MODEL_DIR_NAME/decoder-epoch-99-avg-1.onnx",
                    joiner = "$MODEL_DIR_NAME/joiner-epoch-99-avg-1.int8.onnx",
                    tokens = "$MODEL_DIR_NAME/tokens.txt",
                )
            }
            val d = dir(appCtx)
            for (m in files) {
                val target = File(d, m.name)
                // Files that already pass the size check are kept, so an interrupted earlier run
                // re-fetches only what is missing.
                if (target.isFile && target.length() >= m.minBytes) continue
                download(m, target, onProgress)
            }
            PreparedModel(
                assetManager = null,
                encoder = File(d, "encoder-epoch-99-avg-1.int8.onnx").absolutePath,
                decoder = File(d, "decoder-epoch-99-avg-1.onnx").absolutePath,
                joiner = File(d, "joiner-epoch-99-avg-1.int8.onnx").absolutePath,
                tokens = File(d, "tokens.txt").absolutePath,
            )
        }
    }

    private fun download(
        file: ModelFile,
        dest: File,
        onProgress: (Long, Long, String) -> Unit,
    ) {
        dest.parentFile?.mkdirs()
        // The sibling .part file keeps a half-written download from passing the isFile and length
        // check on the real name.
        val tmp = File(dest.parentFile, dest.name + ".part")
        var lastError: Exception? = null
        for (url in mirrorsFor(file.name)) {
            try {
                tmp.delete()
                val req = Request.Builder()
                    .url(url)
                    .header("User-Agent", "MengzhaiAssistant/1.0")
                    .build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    val body = resp.body ?: error("空响应")
                    // contentLength is -1 when the server sends no length, so onProgress can
                    // receive a negative total.
                    val total = body.contentLength()
                    var done = 0L
                    body.byteStream().use { input ->
                        FileOutputStream(tmp).use { output ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                val n = input.read(buf)
                                if (n <= 0) break
                                output.write(buf, 0, n)
                                done += n
                                onProgress(done, total, "正在下载语音模型 ${file.name}")
                            }
                        }
                    }
                    // error() throws IllegalStateException, which the catch treats like a network
                    // failure, moving on to the next mirror.
                    if (done < file.minBytes) error("文件不完整")
                    tmp.renameTo(dest)
                    return
                }
            } catch (e: Exception) {
                lastError = e
                tmp.delete()
            }
        }
        // This is reached only after every mirror failed; trim drops the trailing space when the
        // last error had no message.
        throw IllegalStateException(
            "下载语音模型失败：${file.name} ${lastError?.message.orEmpty()}".trim(),
        )
    }

    private fun mirrorsFor(name: String): List<String> = listOf(
        "https://hf-mirror.com/csukuangfj/$MODEL_DIR_NAME/resolve/main/$name",
        "https://huggingface.co/csukuangfj/$MODEL_DIR_NAME/resolve/main/$name",
    )
}
