/*
 * Downloads a URL to a local file, either as one streamed GET or as several HTTP Range requests on
 * a fixed thread pool. The Range path is used when the probe shows the server honours ranges and
 * the size is known and at least 512 KiB. Each range worker writes its own part file, and the
 * parts are then copied into the target at their offsets. download first probes the URL to choose
 * the mode and the total size. Per-task pause and cancel flags in shared maps are polled by every
 * read loop, and progress goes through a throttler. Part files are only deleted after a successful
 * merge, so a later download call resumes each part where it stopped.
 */
package com.mz.game.download

import com.mz.game.data.remote.MzOkHttp
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 单/多线程下载器
 *
 * - 多线程：服务端支持 Range 且文件不小于 [MinRangeFileSizeMultiThread] 时，按文件大小切分为 [threadCount]（1~8）个分片，
 *   每个线程用 HTTP Range 下载到本地分片文件，最后合并。
 * - 单线程：否则不切分，直接整文件下载。
 * - 支持暂停/继续（保留分片文件，续传时复用）与取消。
 */
class MultiThreadDownloader(
    private val client: OkHttpClient
) {
    /**
     * Keyed by taskId and set by both pause and cancel; download resets it to false, and the
     * worker loops poll it between reads.
     */
    private val pauseFlags = ConcurrentHashMap<String, AtomicBoolean>()
    private val cancelFlags = ConcurrentHashMap<String, AtomicBoolean>()
    /**
     * Holds the range-worker futures per task so cancel can interrupt them; the entry is removed
     * when download returns.
     */
    private val futures = ConcurrentHashMap<String, MutableList<Future<*>>>()

    /**
     * status is one of "downloading", "paused", "cancelled" or "completed"; totalBytes may be 0 or
     * -1 in single mode when the size is unknown.
     */
    data class Progress(val downloadedBytes: Long, val totalBytes: Long, val status: String)

    fun pause(taskId: String) {
        pauseFlags.getOrPut(taskId) { AtomicBoolean(false) }.set(true)
    }

    /**
     * Only clears the flag; a worker that already returned after seeing the pause is not
     * restarted, and its part file is reused when download is called again.
     */
    fun resume(taskId: String) {
        pauseFlags[taskId]?.set(false)
    }

    /**
     * Setting the pause flag as well stops every loop, and because each check tests cancel first,
     * the reported outcome is cancellation. cancel(true) interrupts workers blocked in network
     * reads.
     */
    fun cancel(taskId: String) {
        cancelFlags.getOrPut(taskId) { AtomicBoolean(false) }.set(true)
        pause(taskId)
        futures[taskId]?.forEach { it.cancel(true) }
    }

    @Throws(FileNotFoundException::class)
    fun download(
        taskId: String,
        url: String,
        targetFile: File,
        totalBytes: Long,
        threadCount: Int,
        acceptRanges: Boolean = true,
        onProgress: (Progress) -> Unit
    ): Result<File> {
        // Fresh flags for each call, so any earlier pause or cancel state for this taskId is
        // discarded.
        pauseFlags[taskId] = AtomicBoolean(false)
        cancelFlags[taskId] = AtomicBoolean(false)
        futures[taskId] = CopyOnWriteArrayList<Future<*>>()
        val throttler = DownloadProgressThrottler(1000L)
        // Clamps the requested count into 1..8, e.g. 0 becomes 1 and 12 becomes 8.
        val threads = threadCount.coerceAtLeast(MinThreads).coerceAtMost(MaxThreads)
        targetFile.parentFile?.mkdirs()

        val probe = probeUrl(url, totalBytes, acceptRanges)
            ?: return Result.failure(IllegalStateException("无法连接下载服务器，请删除任务后重新下载"))
        val downloadUrl = probe.url
        // Size comes from the probe, then from the caller. An unknown size is fatal only when
        // ranges are possible; otherwise 0 sends the task to single mode.
        val total = when {
            probe.contentLength > 0 -> probe.contentLength
            totalBytes > 0 -> totalBytes
            probe.acceptRanges -> return Result.failure(IllegalStateException("无法获取文件大小"))
            else -> 0L
        }

        // 不支持 Range 或文件较小：不切分、不写分片与合并，直接整文件下载
        if (!probe.acceptRanges || total < MinRangeFileSizeMultiThread) {
            // Single mode ignores part files entirely and rewrites targetFile from the start.
            return downloadSingle(taskId, downloadUrl, targetFile, total) { progress, force ->
                emit(throttler, taskId, onProgress, progress, force)
            }
        }

        // 已下载字节数（含续传时已存在的分片）
        val downloaded = AtomicLong(0L)
        val executor = Executors.newFixedThreadPool(threads)
        val errors = ConcurrentHashMap.newKeySet<String>()
        // Ceiling division, e.g. total 1,000,000 with 3 threads gives 333,334, so the ranges are
        // 0-333333, 333334-666667 and 666668-999999.
        val chunkSize = (total + threads - 1) / threads

        // 分片下载：先累计已存在的分片大小
        try {
            // Pre-sizes the target to the full length before any part is merged into it.
            RandomAccessFile(targetFile, "rw").use { raf ->
                raf.setLength(total)
            }
            // Counts bytes already in part files, each capped at its range length, so progress
            // starts from the resumed amount and workers add only new bytes to the counter.
            var existing = 0L
            for (i in 0 until threads) {
                val rangeStart = i * chunkSize
                if (rangeStart >= total) break
                val rangeEnd = minOf(total - 1, rangeStart + chunkSize - 1)
                val partFile = DownloadPaths.resolvePartFile(targetFile, i)
                if (partFile.exists()) {
                    existing += minOf(
                        partFile.length(),
                        rangeEnd - rangeStart + 1
                    )
                }
            }
            downloaded.set(minOf(existing, total))
            emit(
                throttler,
                taskId,
                onProgress,
                Progress(downloaded.get(), total, "downloading"),
                force = true
            )

            for (i in 0 until threads) {
                val rangeStart = i * chunkSize
                if (rangeStart >= total) break
                val rangeEnd = minOf(total - 1, rangeStart + chunkSize - 1)
                val partFile = DownloadPaths.resolvePartFile(targetFile, i)
                // Every worker shares the byte counter, the error set and the throttled emitter;
                // failures are added to errors rather than thrown.
                val future = executor.submit(Runnable {
                    downloadRangePart(
                        taskId, downloadUrl, partFile, rangeStart, rangeEnd,
                        downloaded, total,
                        onProgress = { p, force -> emit(throttler, taskId, onProgress, p, force) },
                        errors = errors
                    )
                })
                futures.getOrPut(taskId) { CopyOnWriteArrayList<Future<*>>() }.add(future)
            }
            // Waits for the workers in submission order. Exceptions from get, such as those from
            // an interrupted or cancelled future, are recorded as errors; a null message falls
            // back to a generic one.
            futures[taskId]?.forEach { f -> runCatching { f.get() }.onFailure { e ->
                errors.add(e.message ?: "分片下载失败")
            }}

            // Any recorded error fails the download. Cancel is checked before pause because cancel
            // also sets the pause flag.
            if (errors.isNotEmpty()) {
                if (cancelFlags[taskId]?.get() == true) {
                    emit(
                        throttler,
                        taskId,
                        onProgress,
                        Progress(downloaded.get(), total, "cancelled"),
                        force = true
                    )
                    return Result.failure(IllegalStateException("下载已取消"))
                }
                if (pauseFlags[taskId]?.get() == true) {
                    emit(
                        throttler,
                        taskId,
                        onProgress,
                        Progress(downloaded.get(), total, "paused"),
                        force = true
                    )
                    return Result.failure(IllegalStateException("下载已暂停"))
                }
                // With several failures, which message is reported depends on the concurrent set's
                // iteration order.
                return Result.failure(IllegalStateException(errors.first()))
            }

            // Runs only after every worker finished without error; parts are deleted only after
            // the merge returns.
            mergeParts(targetFile, threads, total)
            cleanupParts(targetFile, threads)
            emit(
                throttler,
                taskId,
                onProgress,
                Progress(total, total, "completed"),
                force = true
            )
            return Result.success(targetFile)
        } catch (e: Exception) {
            if (cancelFlags[taskId]?.get() == true) {
                return Result.failure(IllegalStateException("下载已取消"))
            }
            if (pauseFlags[taskId]?.get() == true) {
                return Result.failure(IllegalStateException("下载已暂停"))
            }
            return Result.failure(e)
        } finally {
            // shutdownNow 会中断仍在运行的分片任务
            executor.shutdownNow()
            futures.remove(taskId)
        }
    }

    /**
     * By default every status except "downloading" is forced; whether unforced updates reach
     * onProgress is decided by throttler.shouldEmit.
     */
    private fun emit(
        throttler: DownloadProgressThrottler,
        taskId: String,
        onProgress: (Progress) -> Unit,
        progress: Progress,
        force: Boolean = progress.status != "downloading"
    ) {
        if (throttler.shouldEmit(taskId, force)) {
            onProgress(progress)
        }
    }

    /**
     * contentLength of 0 or -1 means the size is unknown.
     */
    private data class ProbeResult(
        val url: String,
        val contentLength: Long,
        val acceptRanges: Boolean
    )

    /**
     * 预签名地址：仅用 [probeOnceRange] 单次 GET 探测，无重试。
     */
    private fun probeUrl(
        url: String,
        knownSize: Long,
        knownAcceptRanges: Boolean
    ): ProbeResult? {
        if (DownloadUrlRules.isPresignedDownloadUrl(url)) {
            return probePresignedUrl(url, knownSize)
        }
        /**
         * For these URLs, a known size is accepted even when the caller says ranges are
         * unsupported, so the download can still run in single mode.
         */
        if (DownloadUrlRules.isExternalDirectDownloadUrl(url)) {
            probeOnceHead(url)?.let { return it }
            probeOnceRange(url, knownSize)?.let { return it }
            if (knownSize > 0) return ProbeResult(url, knownSize, knownAcceptRanges)
            return null
        }
        /**
         * Any successful HEAD wins here even without Content-Length; download then falls back to
         * the caller's size.
         */
        probeOnceHead(url)?.let { return it }
        probeOnceRange(url, knownSize)?.let { return it }
        /**
         * Falls back to caller data only when both a size and range support are known.
         */
        if (knownSize > 0 && knownAcceptRanges) {
            return ProbeResult(url, knownSize, true)
        }
        return null
    }

    /**
     * Range support is kept only if the probe got 206 and the size reaches the multi-thread
     * threshold. Without a probe, a known size of at least 512 KiB is assumed to be range-capable;
     * otherwise the result forces a single download of unknown size.
     */
    private fun probePresignedUrl(url: String, knownSize: Long): ProbeResult? {
        probeOnceRange(url, knownSize)?.let { rangeProbe ->
            val length = rangeProbe.contentLength.takeIf { it > 0 } ?: knownSize
            return rangeProbe.copy(
                contentLength = length,
                acceptRanges = rangeProbe.acceptRanges && length >= MinRangeFileSizeMultiThread
            )
        }
        if (knownSize > 0) {
            return ProbeResult(url, knownSize, knownSize >= MinRangeFileSizeMultiThread)
        }
        return ProbeResult(url, 0L, false)
    }

    /**
     * A non-2xx status or any exception yields null, letting probeUrl try the next method.
     */
    private fun probeOnceHead(url: String): ProbeResult? {
        val headRequest = Request.Builder().url(url).head().build()
        return runCatching {
            client.newCall(headRequest).execute().use { response ->
                if (!response.isSuccessful) return null
                val total = response.header("Content-Length")?.toLongOrNull() ?: -1L
                val acceptRanges = response.header("Accept-Ranges")
                    ?.contains("bytes", ignoreCase = true) ?: false
                ProbeResult(url, total, acceptRanges)
            }
        }.getOrNull()
    }

    /**
     * Asks for one byte: 206 means ranges are honoured, while 200 means the server ignored the
     * header and sent the whole body.
     */
    private fun probeOnceRange(url: String, knownSize: Long = 0L): ProbeResult? {
        val request = Request.Builder()
            .url(url)
            .header("Range", "bytes=0-0")
            .get()
            .build()
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (response.code !in setOf(200, 206)) return null
                val contentRange = response.header("Content-Range").orEmpty()
                // Takes the size after the slash in Content-Range, e.g. "bytes 0-0/12345" gives
                // 12345, then tries Content-Length, then the caller's size, and finally -1.
                val total = Regex("/(\\d+)$").find(contentRange)
                    ?.groupValues?.get(1)?.toLongOrNull()
                    ?: response.header("Content-Length")?.toLongOrNull()
                    ?: knownSize.takeIf { it > 0 }
                    ?: -1L
                ProbeResult(url, total, response.code == 206)
            }
        }.getOrNull()
    }

    /**
     * Streams the whole body into a truncated targetFile with no resume. Pause or cancel returns a
     * failure without emitting a paused or cancelled progress update.
     */
    @Throws(FileNotFoundException::class)
    private fun downloadSingle(
        taskId: String,
        url: String,
        targetFile: File,
        totalBytes: Long,
        emitter: (Progress, Boolean) -> Unit
    ): Result<File> {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // 403 is reported as an expired link; other statuses include the code in the
                // message.
                val message = if (response.code == 403) {
                    "下载链接已过期，请删除任务后重新下载"
                } else {
                    "下载失败：HTTP ${response.code}"
                }
                return Result.failure(IllegalStateException(message))
            }
            val body = response.body ?: return Result.failure(IllegalStateException("响应体为空"))
            // body.contentLength() is -1 when unknown; coerceAtLeast(downloaded) keeps the
            // reported total from falling below the bytes written.
            val total = if (totalBytes > 0) totalBytes else body.contentLength()
            var downloaded = 0L
            targetFile.outputStream().use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        if (cancelFlags[taskId]?.get() == true) {
                            return Result.failure(IllegalStateException("下载已取消"))
                        }
                        if (pauseFlags[taskId]?.get() == true) {
                            return Result.failure(IllegalStateException("下载已暂停"))
                        }
                        val read = input.read(buffer)
                        if (read <= 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        emitter.invoke(
                            Progress(downloaded, total.coerceAtLeast(downloaded), "downloading"),
                            false
                        )
                    }
                }
            }
            emitter.invoke(Progress(downloaded, total.coerceAtLeast(downloaded), "completed"), true)
            return Result.success(targetFile)
        }
    }

    /**
     * Keeps issuing Range requests until the part holds expectedLength bytes, so a body that ends
     * early triggers a new request from the current offset. Every stop or failure adds a message
     * to errors and returns.
     */
    private fun downloadRangePart(
        taskId: String,
        url: String,
        partFile: File,
        rangeStart: Long,
        rangeEnd: Long,
        downloadedCounter: AtomicLong,
        totalBytes: Long,
        onProgress: (Progress, Boolean) -> Unit,
        errors: MutableSet<String>
    ) {
        val expectedLength = rangeEnd - rangeStart + 1
        val partLength = if (partFile.exists()) partFile.length() else 0L
        var resumeOffset = partLength.coerceAtMost(expectedLength)
        while (resumeOffset < expectedLength) {
            if (cancelFlags[taskId]?.get() == true) {
                errors.add("下载已取消")
                return
            }
            if (pauseFlags[taskId]?.get() == true) {
                errors.add("下载已暂停")
                return
            }
        // Absolute file offset, e.g. for range 333334-666667 with 1,000 bytes on disk, the request
        // is bytes=334334-666667.
        val startInFile = rangeStart + resumeOffset
        val partRequest = Request.Builder()
            .url(url)
            .header("Range", "bytes=$startInFile-$rangeEnd")
            .get()
            .build()
            // Network exceptions, including those caused by an interrupt from cancel(true), become
            // error messages.
            runCatching { client.newCall(partRequest).execute() }.fold(onSuccess = { response ->
                response.use {
                    // A 200 is accepted only when the request covers the whole file from byte 0,
                    // e.g. a single range 0-(total-1) on a fresh part.
                    val wholeFileOk = response.code == 200 && startInFile == 0L &&
                        rangeEnd == totalBytes - 1
                    if (response.code != 206 && !wholeFileOk) {
                        val message = if (response.code == 403) {
                            "下载链接已过期，请删除任务后重新下载"
                        } else {
                            "分片下载失败：HTTP ${response.code}"
                        }
                        errors.add(message)
                        return
                    }
                    val body = response.body
                    if (body == null) {
                        errors.add("分片响应体为空")
                        return
                    }
                    // "rw" does not truncate, and seeking to resumeOffset appends after the bytes
                    // already kept in the part.
                    RandomAccessFile(partFile, "rw").use { partRaf ->
                        partRaf.seek(resumeOffset)
                        body.byteStream().use { input ->
                            val buffer = ByteArray(128 * 1024)
                            while (true) {
                                if (cancelFlags[taskId]?.get() == true) {
                                    errors.add("下载已取消")
                                    return
                                }
                                if (pauseFlags[taskId]?.get() == true) {
                                    errors.add("下载已暂停")
                                    return
                                }
                                val read = input.read(buffer)
                                if (read <= 0) break
                                partRaf.write(buffer, 0, read)
                                val addedBytes = read.toLong()
                                // The counter is shared by all workers; the reported value is
                                // capped at totalBytes.
                                downloadedCounter.addAndGet(addedBytes)
                                onProgress.invoke(
                                    Progress(
                                        downloadedCounter.get().coerceAtMost(totalBytes),
                                        totalBytes,
                                        "downloading"
                                    ),
                                    false
                                )
                                resumeOffset += addedBytes
                            }
                        }
                    }
                }
            }, onFailure = {
                errors.add(it.message ?: "网络错误")
                return
            })
        }
    }

    /**
     * Uses the same chunk formula as download, so part i lands at i * chunkSize. Reads stop at the
     * range end even if the part is longer. A missing part is skipped, leaving that region as
     * setLength left it.
     */
    @Throws(IOException::class)
    private fun mergeParts(targetFile: File, threadCount: Int, totalBytes: Long) {
        RandomAccessFile(targetFile, "rw").use { out ->
            out.setLength(totalBytes)
            val chunkSize = (totalBytes + threadCount - 1) / threadCount
            var offset = 0L
            for (i in 0 until threadCount) {
                val rangeStart = i * chunkSize
                if (rangeStart >= totalBytes) break
                val rangeEnd = minOf(totalBytes - 1, rangeStart + chunkSize - 1)
                offset = rangeStart
                val partFile = DownloadPaths.resolvePartFile(targetFile, i)
                if (!partFile.exists()) continue
                partFile.inputStream().use { input ->
                    val buffer = ByteArray(256 * 1024)
                    while (offset <= rangeEnd) {
                        val toRead = minOf(buffer.size.toLong(), rangeEnd - offset + 1).toInt()
                        val read = input.read(buffer, 0, toRead)
                        if (read <= 0) break
                        out.seek(offset)
                        out.write(buffer, 0, read)
                        offset += read
                    }
                }
            }
        }
    }

    /**
     * Deletes every index up to threadCount; the delete results are ignored.
     */
    private fun cleanupParts(targetFile: File, threadCount: Int) {
        for (i in 0 until threadCount) {
            DownloadPaths.resolvePartFile(targetFile, i).delete()
        }
    }

    companion object {
        private const val MinThreads = 1
        private const val MaxThreads = 8
        /**
         * 512 KiB: smaller files, or presigned URLs below this size, are always downloaded in
         * single mode.
         */
        private const val MinRangeFileSizeMultiThread = 512 * 1024L

        /**
         * A lazily built client from MzOkHttp.downloadBuilder(); an instance uses it only if it is
         * passed to the constructor.
         */
        val downloadClient: OkHttpClient by lazy {
            MzOkHttp.downloadBuilder().build()
        }
    }
}
