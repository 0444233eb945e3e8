/*
 * Runs one download task at a time through one of two Fetch instances: a sequential one that
 * writes straight to the task's local path, or a parallel one that slices the file into a staging
 * copy. download calls downloadAttempt, which finds or rebuilds a resumable Fetch record, reports
 * its binding through onBound and records it in activeBindings. It then blocks on a latch until a
 * listener callback or an enqueue error settles the outcome, and finally verifies or publishes the
 * file. pause, cancel and reset run on other threads and find the live Fetch id through
 * activeBindings, or through the persisted id and namespace. Per-task speed limits travel as local
 * request headers that a shared interceptor strips and enforces.
 */
package com.mz.game.download

import android.content.Context
import android.util.Log
import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.data.local.entity.isStableSingleThreadDownload
import com.mz.game.data.remote.MzOkHttp
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.Extras
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Interceptor
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * Fetch single-thread and multi-thread downloader.
 * MZ keeps task-level pause/cancel semantics; Fetch manages chunks internally.
 */
class FetchDownloadEngine(context: Context) {

    /**
     * Only the application context is kept, and both Fetch configurations are built from it.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Parallel downloads write here first and are published to the target afterwards; sequential
     * downloads never use this root.
     */
    private val stagingRoot: File = File(appContext.noBackupFilesDir, "download_staging")

    data class Progress(
        val downloadedBytes: Long,
        val totalBytes: Long,
        val status: String,
        val concurrencyLabel: String = ""
    )

    /**
     * Data-class equality matters: the finally block in downloadAttempt removes the map entry only
     * if it still equals this exact fetch and id pair.
     */
    private data class ActiveBinding(
        val fetch: Fetch,
        val downloadId: Int
    )

    /**
     * Keyed by task id. downloadAttempt writes it on its own blocked thread, while pause, cancel
     * and reset read it from other threads, hence the concurrent map.
     */
    private val activeBindings = ConcurrentHashMap<String, ActiveBinding>()
    /**
     * One instance is given to both downloaders, so every slice of a task, on either Fetch, shares
     * the same per-task limiter.
     */
    private val speedLimitInterceptor = FetchSpeedLimitInterceptor()

    /**
     * Each namespace keeps its own Fetch records, so a download id means something only together
     * with its namespace.
     */
    private val sequentialFetch: Fetch = buildFetch(
        namespace = NAMESPACE_SEQUENTIAL,
        type = Downloader.FileDownloaderType.SEQUENTIAL
    )
    private val parallelFetch: Fetch = buildFetch(
        namespace = NAMESPACE_PARALLEL,
        type = Downloader.FileDownloaderType.PARALLEL
    )

    /**
     * onBound receives the Fetch id, namespace, URL and session token so the caller can persist
     * them for resume, pause and reset.
     */
    fun download(
        task: DownloadTaskEntity,
        onBound: (Int, String, String, String) -> Unit,
        onProgress: (Progress) -> Unit
    ): Result<File> {
        // There is a single candidate, so the sort and the loop below run exactly one attempt.
        val primaryCandidate = task.downloadUrl to task.threadCount
        // Returned only if the loop runs no attempt.
        var result: Result<File> = Result.failure(IllegalStateException("下载失败，未收到具体错误信息，请重新尝试"))
        listOf(primaryCandidate)
            .sortedByDescending { (url, _) -> task.fetchDownloadId > 0 && task.fetchUrl == url }
            .forEachIndexed { index, (url, threadCount) ->
                // Only the route matching the recorded Fetch session (or the first one when none is recorded) reuses it.
                val reusesSession = task.fetchUrl == url || (task.fetchUrl.isBlank() && index == 0)
                // When the route does not reuse the recorded session, the id, namespace and token
                // are blanked, so findExisting falls back to its tag lookup.
                result = downloadAttempt(
                    task = task.copy(
                        downloadUrl = url,
                        threadCount = threadCount,
                        fetchDownloadId = if (reusesSession) task.fetchDownloadId else 0,
                        fetchNamespace = if (reusesSession) task.fetchNamespace else "",
                        fetchSessionToken = if (reusesSession) task.fetchSessionToken else ""
                    ),
                    onBound = onBound,
                    onProgress = onProgress
                )
                // A pause, cancel, storage or verification failure is not a route failure and ends
                // the loop at once, as does success.
                if (result.isSuccess || !isRouteFailure(result.exceptionOrNull())) {
                    return result
                }
            }
        return result
    }

    private fun downloadAttempt(
        task: DownloadTaskEntity,
        onBound: (Int, String, String, String) -> Unit,
        onProgress: (Progress) -> Unit
    ): Result<File> {
        // For example, threadCount 4 uses parallelFetch with a staging file, while threadCount 1,
        // or any stable single-thread task, uses sequentialFetch and writes directly to localPath.
        val requiresParallel = task.threadCount > 1 && !task.isStableSingleThreadDownload()
        val fetch = if (requiresParallel) parallelFetch else sequentialFetch
        val namespace = if (requiresParallel) NAMESPACE_PARALLEL else NAMESPACE_SEQUENTIAL
        val targetFile = File(task.localPath)
        val stagingFile = if (requiresParallel) {
            DownloadPublisher.stagingFile(stagingRoot, task.id, task.fileName)
        } else {
            targetFile
        }
        stagingFile.parentFile?.mkdirs()
        val isPresignedUrl = DownloadUrlRules.isPresignedDownloadUrl(task.downloadUrl)
        // Presigned URLs never carry the session header; other URLs use the task's token or an
        // empty one.
        val sessionToken = when {
            isPresignedUrl -> ""
            else -> task.sessionToken.orEmpty()
        }

        var fetchRequest = findExisting(fetch, task, namespace)
        // An old record is resumed only if its URL, file path and stored session token all match
        // this attempt; otherwise it is deleted, so partial bytes from a different route or
        // session are not continued.
        if (fetchRequest != null && (
                fetchRequest.url != task.downloadUrl ||
                    File(fetchRequest.file).absolutePath != stagingFile.absolutePath ||
                    task.fetchSessionToken != sessionToken
            )
        ) {
            deleteFetchBlocking(fetch, fetchRequest.id)
            fetchRequest = null
        }

        // 单线程下载直接写入目标文件；没有可恢复的 Fetch 会话时先清除旧文件。
        if (fetchRequest == null && !requiresParallel) {
            targetFile.delete()
        }

        // The tag lets findExisting locate this record by task id later, and the slice-count extra
        // is read back by SliceAwareOkHttpDownloader.getFileSlicingCount.
        val request = fetchRequest?.request ?: Request(task.downloadUrl, stagingFile.absolutePath).apply {
            tag = task.id
            identifier = stableIdentifier(task.id)
            enqueueAction = EnqueueAction.REPLACE_EXISTING
            autoRetryMaxAttempts = 5
            extras = Extras(
                mapOf(EXTRA_SLICE_COUNT to task.threadCount.coerceAtLeast(1).toString())
            )
            // Identity encoding keeps the transferred bytes equal to the file bytes, so lengths
            // and resume offsets line up.
            addHeader("Accept-Encoding", "identity")
            if (sessionToken.isNotBlank()) {
                addHeader("X-MZ-Download-Session", sessionToken)
            }
            // These two headers are only for FetchSpeedLimitInterceptor, which removes them before
            // the request leaves.
            if (task.speedLimitBps > 0) {
                addHeader(LOCAL_TASK_HEADER, task.id)
                addHeader(LOCAL_SPEED_LIMIT_HEADER, task.speedLimitBps.toString())
            }
        }
        val downloadId = fetchRequest?.id ?: request.id
        // The binding is reported and registered before any resume, retry or enqueue, so a pause
        // from another thread can already reach this id.
        onBound(downloadId, namespace, task.downloadUrl, sessionToken)
        activeBindings[task.id] = ActiveBinding(fetch, downloadId)

        // The latch is released by the first terminal event, and compareAndSet keeps only that
        // first outcome.
        val done = CountDownLatch(1)
        val outcome = AtomicReference<Result<File>?>(null)
        val listener = object : AbstractFetchListener() {
            override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
                // The listener sees every download in this Fetch namespace, so events for other
                // ids are ignored.
                if (download.id != downloadId) return
                onProgress(
                    Progress(
                        downloadedBytes = download.downloaded.coerceAtLeast(0L),
                        totalBytes = resolvedTotal(download, task.fileSize),
                        status = "downloading"
                    )
                )
            }

            override fun onCompleted(download: Download) {
                if (download.id != downloadId) return
                val file = File(download.file)
                // Reports the file's real length as the final progress before the outcome is set.
                onProgress(
                    Progress(
                        downloadedBytes = file.length(),
                        totalBytes = resolvedTotal(download, task.fileSize),
                        status = "downloading"
                    )
                )
                outcome.compareAndSet(null, Result.success(file))
                done.countDown()
            }

            override fun onPaused(download: Download) {
                if (download.id != downloadId) return
                // The pause message contains a token listed in isRouteFailure, so download returns
                // this result immediately instead of trying another route.
                outcome.compareAndSet(null, Result.failure(IllegalStateException("下载已暂停")))
                done.countDown()
            }

            override fun onCancelled(download: Download) {
                if (download.id != downloadId) return
                outcome.compareAndSet(null, Result.failure(IllegalStateException("下载已取消")))
                done.countDown()
            }

            override fun onDeleted(download: Download) {
                if (download.id != downloadId) return
                // A deletion, for example from reset on another thread, ends the wait exactly like
                // a cancel.
                outcome.compareAndSet(null, Result.failure(IllegalStateException("下载已取消")))
                done.countDown()
            }

            override fun onError(download: Download, error: Error, throwable: Throwable?) {
                if (download.id != downloadId) return
                // Prefers the throwable's message and falls back to the enum name when it is
                // missing or blank.
                val detail = throwable?.message?.takeIf { it.isNotBlank() }
                    ?: error.name
                Log.e(
                    TAG,
                    "download failed taskId=${task.id} fetchId=$downloadId error=${error.name}",
                    throwable
                )
                outcome.compareAndSet(
                    null,
                    Result.failure(IllegalStateException(fetchErrorMessage(error, detail)))
                )
                done.countDown()
            }
        }

        // The listener is attached before the status switch starts any work, so no terminal event
        // can fire unobserved.
        fetch.addListener(listener)
        try {
            // A completed record with its file present finishes at once, and one whose file is
            // gone is deleted and re-enqueued. Paused records resume, failed or cancelled ones
            // retry, in-flight ones are just awaited, and a missing record is enqueued fresh.
            when (fetchRequest?.status) {
                Status.COMPLETED -> {
                    if (stagingFile.exists()) {
                        outcome.set(Result.success(stagingFile))
                        done.countDown()
                    } else {
                        deleteFetchBlocking(fetch, downloadId)
                        enqueue(fetch, request, outcome, done)
                    }
                }
                Status.PAUSED -> fetch.resume(downloadId)
                Status.FAILED, Status.CANCELLED -> fetch.retry(downloadId)
                Status.DOWNLOADING, Status.QUEUED, Status.ADDED -> Unit
                else -> enqueue(fetch, request, outcome, done)
            }
            // There is no timeout here; only a listener event, an enqueue error or a thread
            // interrupt releases the wait.
            done.await()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            // An interrupt restores the thread's flag and is reported as a pause, not a route
            // failure.
            return Result.failure(IllegalStateException("下载已暂停", e))
        } finally {
            fetch.removeListener(listener)
            // Two-argument remove leaves a newer binding for the same task untouched.
            activeBindings.remove(task.id, ActiveBinding(fetch, downloadId))
            // Dropping the limiter means the next attempt builds a fresh one with the task's
            // current limit.
            speedLimitInterceptor.remove(task.id)
        }

        val stagingResult = outcome.get() ?: Result.failure(IllegalStateException("下载任务意外结束"))
        stagingResult.exceptionOrNull()?.let { return Result.failure(it) }
        val publishedFile = stagingResult.getOrThrow()

        // The parallel path hands the staging file to DownloadPublisher with the expected size and
        // hash; the sequential path verifies the target file where it lies.
        val publishResult = if (requiresParallel) {
            DownloadPublisher.publish(publishedFile, targetFile, task.fileSize, task.fileHash)
        } else {
            val verify = DownloadIntegrity.verifyFile(targetFile, task.fileSize, task.fileHash, true)
            if (verify.isSuccess) Result.success(targetFile) else Result.failure(verify.exceptionOrNull()!!)
        }
        if (publishResult.isFailure && !isDiskSpaceFailure(publishResult.exceptionOrNull())) {
            // 空间不足时保留续传会话和 staging 文件，以便清理空间后继续；其它失败则销毁。
            deleteFetchBlocking(fetch, downloadId)
            DownloadPublisher.cleanup(stagingRoot, task.id, targetFile)
        }
        return publishResult
    }

    /**
     * Does nothing when no binding can be found. Otherwise the waiting downloadAttempt sees
     * onPaused and returns the pause failure.
     */
    fun pause(task: DownloadTaskEntity) {
        val binding = resolveBinding(task) ?: return
        binding.fetch.pause(binding.downloadId)
    }

    /**
     * reset deletes the Fetch record and cleans up files; the binding is then removed whatever its
     * value.
     */
    fun cancel(task: DownloadTaskEntity) {
        reset(task)
        activeBindings.remove(task.id)
    }

    /**
     * Works even with no live attempt, by using the persisted Fetch id and namespace.
     */
    fun reset(task: DownloadTaskEntity) {
        val binding = resolveBinding(task)
        if (binding != null) {
            deleteFetchBlocking(binding.fetch, binding.downloadId)
        }
        DownloadPublisher.cleanup(stagingRoot, task.id, File(task.localPath))
    }

    fun close() {
        sequentialFetch.close()
        parallelFetch.close()
    }

    /**
     * A live binding wins. Otherwise the persisted id is paired with the Fetch its namespace
     * names, and an unknown namespace yields null.
     */
    private fun resolveBinding(task: DownloadTaskEntity): ActiveBinding? {
        activeBindings[task.id]?.let { return it }
        if (task.fetchDownloadId <= 0) return null
        val fetch = when (task.fetchNamespace) {
            NAMESPACE_PARALLEL -> parallelFetch
            NAMESPACE_SEQUENTIAL -> sequentialFetch
            else -> return null
        }
        return ActiveBinding(fetch, task.fetchDownloadId)
    }

    /**
     * The id lookup runs only if the stored namespace matches this Fetch. Each callback is awaited
     * for at most 5 seconds, and a timeout just leaves that lookup empty. The tag lookup returns
     * the newest record by creation time.
     */
    private fun findExisting(fetch: Fetch, task: DownloadTaskEntity, namespace: String): Download? {
        if (task.fetchDownloadId > 0 && task.fetchNamespace == namespace) {
            val byId = AtomicReference<Download?>()
            val latch = CountDownLatch(1)
            fetch.getDownload(task.fetchDownloadId) { download ->
                byId.set(download)
                latch.countDown()
            }
            latch.await(5, TimeUnit.SECONDS)
            byId.get()?.let { return it }
        }

        val byTag = AtomicReference<List<Download>>(emptyList())
        val latch = CountDownLatch(1)
        fetch.getDownloadsByTag(task.id) { downloads ->
            byTag.set(downloads)
            latch.countDown()
        }
        latch.await(5, TimeUnit.SECONDS)
        return byTag.get().maxByOrNull { it.created }
    }

    /**
     * Only enqueue errors settle the outcome here; a successful enqueue is then tracked by the
     * listener.
     */
    private fun enqueue(
        fetch: Fetch,
        request: Request,
        outcome: AtomicReference<Result<File>?>,
        done: CountDownLatch
    ) {
        fetch.enqueue(
            request,
            { },
            { error ->
                outcome.compareAndSet(null, Result.failure(IllegalStateException(fetchErrorMessage(error, error.name))))
                done.countDown()
            }
        )
    }

    /**
     * Both success and error release the latch, and the wait is capped at 5 seconds, so a silent
     * callback cannot hang the caller; the result is ignored.
     */
    private fun deleteFetchBlocking(fetch: Fetch, downloadId: Int) {
        val latch = CountDownLatch(1)
        fetch.delete(downloadId, { latch.countDown() }, { latch.countDown() })
        latch.await(5, TimeUnit.SECONDS)
    }

    /**
     * A null error gives an empty message, which contains no token and so counts as a route
     * failure.
     */
    private fun isRouteFailure(error: Throwable?): Boolean {
        val message = error?.message.orEmpty()
        return listOf("暂停", "取消", "存储空间", "写入下载目录", "校验", "大小不符", "已损坏", "格式无效", "结构不完整")
            .none { token -> message.contains(token) }
    }

    /**
     * Matches the system ENOSPC text in any case, as well as the storage-space message
     * fetchErrorMessage produces for NO_STORAGE_SPACE.
     */
    private fun isDiskSpaceFailure(error: Throwable?): Boolean {
        val message = error?.message.orEmpty().lowercase()
        return "no space left" in message || "enospc" in message || "存储空间不足" in message
    }

    /**
     * Both instances share the speed-limit interceptor, and each allows up to 3 downloads at once,
     * reports progress every 400 ms and retries up to 5 times.
     */
    private fun buildFetch(namespace: String, type: Downloader.FileDownloaderType): Fetch {
        val downloader = SliceAwareOkHttpDownloader(type, speedLimitInterceptor)
        val configuration = FetchConfiguration.Builder(appContext)
            .setNamespace(namespace)
            .setHttpDownloader(downloader)
            .setDownloadConcurrentLimit(3)
            .setProgressReportingInterval(400)
            .enableRetryOnNetworkGain(true)
            .setAutoRetryMaxAttempts(5)
            .preAllocateFileOnCreation(false)
            .build()
        return Fetch.getInstance(configuration)
    }

    /**
     * For example, if Fetch reports no total, fileSize is 0 and 500 bytes are downloaded, the
     * total is 500; with fileSize 1000 it is 1000.
     */
    private fun resolvedTotal(download: Download, fallback: Long): Long {
        return download.total.takeIf { it > 0 } ?: fallback.coerceAtLeast(download.downloaded)
    }

    private fun fetchErrorMessage(error: Error, detail: String): String {
        return when (error) {
            Error.NO_STORAGE_SPACE -> "存储空间不足，无法完成下载"
            Error.WRITE_PERMISSION_DENIED, Error.FILE_NOT_CREATED -> "无法写入下载目录，请检查存储权限"
            Error.HTTP_NOT_FOUND -> "下载文件不存在或已下架"
            Error.CONNECTION_TIMED_OUT, Error.NO_NETWORK_CONNECTION, Error.UNKNOWN_HOST -> "网络连接失败，请稍后重试"
            else -> DownloadUserMessages.sanitize(detail, "下载失败，未收到具体错误信息，请重新尝试")
        }
    }

    /**
     * A multiply-by-31 string hash over the task id, allowed to wrap on overflow, so the same task
     * id always gives the same identifier.
     */
    private fun stableIdentifier(taskId: String): Long {
        var value = 1125899906842597L
        taskId.forEach { char -> value = value * 31 + char.code }
        return value
    }

    private class SliceAwareOkHttpDownloader(
        type: Downloader.FileDownloaderType,
        speedLimitInterceptor: FetchSpeedLimitInterceptor
    ) : OkHttpDownloader(
        MzOkHttp.downloadBuilder()
            .addInterceptor(speedLimitInterceptor)
            .build(),
        type
    ) {
        /**
         * For example, threadCount 12 is capped to 8 slices, while a count of 1 or less returns
         * null and leaves slicing to Fetch.
         */
        override fun getFileSlicingCount(request: Downloader.ServerRequest, contentLength: Long): Int? {
            val slices = request.extras.getInt(EXTRA_SLICE_COUNT, 0).coerceAtMost(MAX_SLICES_PER_TASK)
            return slices.takeIf { it > 1 }
        }
    }

    /** 节流在响应数据进入 Fetch 之前执行，同一任务的所有分片共享一个限速器。 */
    private class FetchSpeedLimitInterceptor : Interceptor {
        /**
         * Each entry stores the limit with its limiter, so a changed limit for the same task
         * replaces the limiter.
         */
        private val limiters = ConcurrentHashMap<String, Pair<Long, DownloadSpeedLimiter>>()

        fun remove(taskId: String) {
            limiters.remove(taskId)
        }

        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val request = chain.request()
            // The local headers are read first and then stripped from the outgoing request, so the
            // server never sees them.
            val taskId = request.header(LOCAL_TASK_HEADER).orEmpty()
            val limitBps = request.header(LOCAL_SPEED_LIMIT_HEADER)?.toLongOrNull() ?: 0L
            val upstream = chain.proceed(
                request.newBuilder()
                    .removeHeader(LOCAL_TASK_HEADER)
                    .removeHeader(LOCAL_SPEED_LIMIT_HEADER)
                    .build()
            )
            val body = upstream.body ?: return upstream
            // A request with no task id or no positive limit passes through unchanged.
            if (taskId.isBlank() || limitBps <= 0L) return upstream
            // compute runs atomically per key, so concurrent slices of one task get the same
            // limiter while the limit is unchanged.
            val limiter = limiters.compute(taskId) { _, current ->
                if (current != null && current.first == limitBps) current else limitBps to DownloadSpeedLimiter(limitBps)
            }!!.second
            return upstream.newBuilder()
                .body(object : ResponseBody() {
                    // The wrapped source is built once on first use; every positive read blocks in
                    // acquire until the limiter allows that many bytes.
                    private val limitedSource by lazy {
                        object : ForwardingSource(body.source()) {
                            override fun read(sink: Buffer, byteCount: Long): Long {
                                val readBytes = super.read(sink, byteCount)
                                if (readBytes > 0) limiter.acquire(readBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
                                return readBytes
                            }
                        }.buffer()
                    }
                    override fun contentType() = body.contentType()
                    override fun contentLength() = body.contentLength()
                    override fun source(): BufferedSource = limitedSource
                })
                .build()
        }
    }

    companion object {
        private const val TAG = "FetchDownloadEngine"
        /**
         * These values are persisted as fetchNamespace, and resolveBinding compares against them,
         * so changing them orphans existing records.
         */
        const val NAMESPACE_SEQUENTIAL = "mz-download-sequential-v1"
        const val NAMESPACE_PARALLEL = "mz-download-parallel-v1"
        private const val EXTRA_SLICE_COUNT = "mz_slice_count"
        private const val LOCAL_TASK_HEADER = "X-MZ-Local-Task"
        private const val LOCAL_SPEED_LIMIT_HEADER = "X-MZ-Local-Speed-Limit"
        private const val MAX_SLICES_PER_TASK = 8
    }
}
