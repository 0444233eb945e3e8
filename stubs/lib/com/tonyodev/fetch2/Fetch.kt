// Stand-in for the Fetch2 download manager (com.tonyodev.fetch2.Fetch), which is not served here. It
// does real downloads through the configured downloader (OkHttp): a worker pool per instance, records
// kept per namespace for the life of the process (Fetch2 keeps them in a database), listener events on
// the worker thread, pause / resume / retry with a ranged request from the bytes already on disk, delete,
// and auto-retry of network failures. Every download runs as one stream (no slicing).
package com.tonyodev.fetch2

import com.tonyodev.fetch2core.Downloader
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class Fetch private constructor(private val configuration: FetchConfiguration) {

    /** A running transfer; [stop] is set to the status it should end in. */
    private class Job {
        val stop = AtomicReference<Status?>(null)
        @Volatile var future: Future<*>? = null
        @Volatile var thread: Thread? = null
    }

    private class Failure(val error: Error, message: String) : IOException(message)

    private val store = stores.getOrPut(configuration.namespace) { ConcurrentHashMap() }
    private val listeners = CopyOnWriteArraySet<FetchListener>()
    private val running = ConcurrentHashMap<Int, Job>()
    private val executor: ExecutorService = Executors.newFixedThreadPool(configuration.concurrentLimit) { r ->
        Thread(r, "fetch-${configuration.namespace}").apply { isDaemon = true }
    }

    fun addListener(listener: FetchListener): Fetch = apply { listeners.add(listener) }

    fun removeListener(listener: FetchListener): Fetch = apply { listeners.remove(listener) }

    /** Adds [request] (replacing a download with the same id) and starts it from byte 0. */
    fun enqueue(request: Request, func: ((Request) -> Unit)? = null, func2: ((Error) -> Unit)? = null): Fetch {
        val parent = File(request.file).absoluteFile.parentFile
        if (parent == null || !(parent.isDirectory || parent.mkdirs())) {
            func2?.invoke(Error.FILE_NOT_CREATED)
            return this
        }
        stopAndWait(request.id, Status.DELETED)
        val download = Download(request)
        store[request.id] = download
        start(download, resume = false)
        func?.invoke(request)
        return this
    }

    fun pause(id: Int): Fetch = apply { running[id]?.stop?.compareAndSet(null, Status.PAUSED) }

    fun resume(id: Int): Fetch = apply { restartIf(id, Status.PAUSED) }

    fun retry(id: Int): Fetch = apply { restartIf(id, Status.FAILED, Status.CANCELLED) }

    /** Stops the download, removes its record and its file. */
    fun delete(id: Int, func: ((Download) -> Unit)? = null, func2: ((Error) -> Unit)? = null): Fetch {
        stopAndWait(id, Status.DELETED)
        val download = store.remove(id) ?: run {
            func2?.invoke(Error.DOWNLOAD_NOT_FOUND)
            return this
        }
        File(download.file).delete()
        download.status = Status.DELETED
        listeners.forEach { it.onDeleted(download) }
        func?.invoke(download)
        return this
    }

    fun getDownload(id: Int, func2: (Download?) -> Unit): Fetch = apply { func2(store[id]) }

    fun getDownloadsByTag(tag: String, func: (List<Download>) -> Unit): Fetch =
        apply { func(store.values.filter { it.tag == tag }) }

    /** Running downloads end as paused; the records stay for a later instance of the namespace. */
    fun close() {
        running.values.forEach { it.stop.compareAndSet(null, Status.PAUSED) }
        executor.shutdown()
    }

    private fun restartIf(id: Int, vararg from: Status) {
        val download = store[id] ?: return
        if (download.status in from && !running.containsKey(id)) start(download, resume = true)
    }

    private fun stopAndWait(id: Int, status: Status) {
        val job = running.remove(id) ?: return
        job.stop.set(status)
        if (job.thread !== Thread.currentThread()) runCatching { job.future?.get(5, TimeUnit.SECONDS) }
    }

    private fun start(download: Download, resume: Boolean) {
        download.status = Status.QUEUED
        val job = Job()
        running[download.id] = job
        job.future = executor.submit {
            job.thread = Thread.currentThread()
            run(download, job, resume)
        }
    }

    private fun run(download: Download, job: Job, resume: Boolean) {
        val maxAttempts = maxOf(download.request.autoRetryMaxAttempts, configuration.autoRetryMaxAttempts)
        var fromStart = !resume
        var attempt = 0
        while (true) {
            val failure = try {
                transfer(download, job, fromStart)
                return
            } catch (e: Exception) {
                e
            }
            fromStart = false
            val error = classify(failure)
            val transient = error in setOf(
                Error.UNKNOWN_IO_ERROR, Error.CONNECTION_TIMED_OUT, Error.NO_NETWORK_CONNECTION, Error.UNKNOWN_HOST,
            )
            if (transient && attempt < maxAttempts && job.stop.get() == null) {
                attempt++
                Thread.sleep(300L * attempt)
                continue
            }
            if (!finish(download, job)) return
            download.status = Status.FAILED
            download.error = error
            listeners.forEach { it.onError(download, error, failure) }
            return
        }
    }

    /** Copies the response into the file; returns normally once completed or stopped. */
    private fun transfer(download: Download, job: Job, fromStart: Boolean) {
        val file = File(download.file)
        if (fromStart) {
            file.delete()
            download.downloaded = 0L
        }
        if (stopped(download, job)) return
        val offset = if (file.exists()) file.length() else 0L
        download.status = Status.DOWNLOADING
        configuration.httpDownloader.execute(serverRequest(download), offset).use { response ->
            if (response.code == 416 && offset > 0 && offset == download.total) return complete(download, job)
            if (response.code == 404) throw Failure(Error.HTTP_NOT_FOUND, "HTTP 404")
            val input = response.byteStream ?: throw Failure(Error.REQUEST_NOT_SUCCESSFUL, "HTTP ${response.code}")
            val start = if (response.code == 206) offset else 0L
            download.downloaded = start
            download.total = if (response.contentLength >= 0) start + response.contentLength else -1L
            RandomAccessFile(file, "rw").use { out ->
                out.setLength(start)
                if (configuration.preAllocateFileOnCreation && download.total > 0) out.setLength(download.total)
                out.seek(start)
                val buffer = ByteArray(8 * 1024)
                var reportedAt = System.currentTimeMillis()
                var reportedBytes = start
                while (true) {
                    if (stopped(download, job)) return
                    val n = input.read(buffer)
                    if (n < 0) break
                    out.write(buffer, 0, n)
                    download.downloaded += n
                    val now = System.currentTimeMillis()
                    if (now - reportedAt >= configuration.progressReportingIntervalMillis) {
                        val bps = (download.downloaded - reportedBytes) * 1000 / (now - reportedAt).coerceAtLeast(1)
                        val eta = if (bps > 0 && download.total > 0) (download.total - download.downloaded) * 1000 / bps else -1L
                        listeners.forEach { it.onProgress(download, eta, bps) }
                        reportedAt = now
                        reportedBytes = download.downloaded
                    }
                }
                if (download.total > 0 && download.downloaded < download.total) throw IOException("unexpected end of stream")
                out.setLength(download.downloaded)
            }
        }
        complete(download, job)
    }

    private fun complete(download: Download, job: Job) {
        if (stopped(download, job) || !finish(download, job)) return
        download.total = download.downloaded
        download.status = Status.COMPLETED
        listeners.forEach { it.onCompleted(download) }
    }

    /** True when the job was asked to stop; a pause is reported here, a delete by [delete]. */
    private fun stopped(download: Download, job: Job): Boolean {
        val status = job.stop.get() ?: return false
        if (status == Status.PAUSED && finish(download, job)) {
            download.status = Status.PAUSED
            listeners.forEach { it.onPaused(download) }
        }
        return true
    }

    /** Releases the job before its last event, so a listener may resume at once. */
    private fun finish(download: Download, job: Job): Boolean = running.remove(download.id, job)

    private fun serverRequest(download: Download) = with(download.request) {
        Downloader.ServerRequest(id, url, headers.toMap(), file, tag, identifier, extras)
    }

    private fun classify(error: Throwable): Error = when {
        error is Failure -> error.error
        error is UnknownHostException -> Error.UNKNOWN_HOST
        error is SocketTimeoutException -> Error.CONNECTION_TIMED_OUT
        error is ConnectException -> Error.NO_NETWORK_CONNECTION
        error.message.orEmpty().contains("ENOSPC") || error.message.orEmpty().contains("No space left") ->
            Error.NO_STORAGE_SPACE
        error is FileNotFoundException ->
            if (error.message.orEmpty().contains("Permission denied")) Error.WRITE_PERMISSION_DENIED else Error.FILE_NOT_CREATED
        error is IOException -> Error.UNKNOWN_IO_ERROR
        else -> Error.UNKNOWN
    }

    companion object {
        /** Download records per namespace (Fetch2's database). */
        private val stores = ConcurrentHashMap<String, ConcurrentHashMap<Int, Download>>()

        fun getInstance(fetchConfiguration: FetchConfiguration): Fetch = Fetch(fetchConfiguration)
    }
}
