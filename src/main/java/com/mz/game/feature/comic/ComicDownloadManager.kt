/*
 * Downloads a whole comic for offline reading and publishes per-work progress as a StateFlow that
 * the UI can observe. enqueue checks storage access and duplicates, then launches downloadWork on
 * a shared IO scope and records the Job by work id. downloadWork writes the work's metadata,
 * fetches the cover, and walks the chapters in order, saving each chapter's pages concurrently. It
 * then rewrites the metadata with the finished chapter list. cancel, deleteDownloaded and the
 * job's completion handler share the jobs map and the progress map, and the cancellation handler
 * reads the jobs map to decide whether it may still write progress.
 */
package com.mz.game.feature.comic

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.widget.Toast
import com.mz.game.data.remote.MzOkHttp
import com.mz.game.data.remote.comic.ComicAssetUrls
import com.mz.game.data.remote.comic.ComicDirectClient
import com.mz.game.data.remote.dto.ComicChapterDto
import com.mz.game.data.remote.dto.ComicWorkDetailDto
import com.mz.game.data.remote.interceptor.AppAttestationInterceptor
import com.mz.game.data.remote.interceptor.AuthRequestInterceptor
import com.mz.game.data.repository.ComicRepository
import com.mz.game.download.DownloadPaths
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 整部漫画离线下载：按章节顺序拉取，章内页图并发保存，失败时给出中文提示。
 */
object ComicDownloadManager {
    /**
     * SupervisorJob keeps one failed work download from cancelling the others running in the same
     * scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** OkHttp：直连图片资源 */
    private val directHttpClient: OkHttpClient = MzOkHttp.baseBuilder().build()

    /** OkHttp：经代理抓取，附带鉴权与应用证明拦截器 */
    private val proxyHttpClient: OkHttpClient = MzOkHttp.baseBuilder()
        .addInterceptor(AuthRequestInterceptor())
        .addInterceptor(AppAttestationInterceptor())
        .build()

    /**
     * Maps a work id to the Job currently downloading it. An entry is removed by cancel or by that
     * Job's own completion handler.
     */
    private val jobs = ConcurrentHashMap<Long, Job>()

    /**
     * Holds one progress entry per work id. The whole map is replaced through update, so
     * concurrent page coroutines never lose each other's writes.
     */
    private val _progress = MutableStateFlow<Map<Long, ComicDownloadProgress>>(emptyMap())
    val progress: StateFlow<Map<Long, ComicDownloadProgress>> = _progress.asStateFlow()

    /**
     * Returns null for a work that was never started, or whose files were deleted.
     */
    fun progressFor(workId: Long): ComicDownloadProgress? = _progress.value[workId]

    /**
     * Judges only by the published status, not by whether a Job exists.
     */
    fun isRunning(workId: Long): Boolean {
        val current = progressFor(workId)
        return current?.status == ComicDownloadStatus.Running
    }

    /**
     * Removing the Job before cancelling it leaves jobs[workId] null, so the download's
     * cancellation handler still writes its own Cancelled state. The Cancelled state is written
     * even when no Job was running, and the title falls back to an empty string if there was no
     * earlier progress.
     */
    fun cancel(workId: Long) {
        jobs.remove(workId)?.cancel()
        updateProgress(
            ComicDownloadProgress(
                workId = workId,
                title = progressFor(workId)?.title.orEmpty(),
                status = ComicDownloadStatus.Cancelled,
                message = "已取消"
            )
        )
    }

    /**
     * A running download is cancelled before its files are removed. The progress entry is dropped
     * only when the store reports that the deletion succeeded.
     */
    fun deleteDownloaded(workId: Long): Boolean {
        if (isRunning(workId)) {
            cancel(workId)
        }
        val deleted = ComicDownloadStore.deleteWorkById(workId)
        if (deleted) {
            _progress.update { current -> current - workId }
        }
        return deleted
    }

    /**
     * Returns true only after a Job has been launched. Each of the three early exits shows a toast
     * and returns false.
     */
    fun enqueue(
        context: Context,
        work: ComicWorkDetailDto,
        repository: ComicRepository = ComicRepository()
    ): Boolean {
        if (!ensureStorageAccess(context)) {
            return false
        }
        // The duplicate check reads progress status and the jobs map.
        if (isRunning(work.id) || jobs[work.id]?.isActive == true) {
            Toast.makeText(context, "该漫画正在下载中", Toast.LENGTH_SHORT).show()
            return false
        }
        // A null chapter list is treated as empty and is rejected here.
        val chapters = work.chapters.orEmpty()
        if (chapters.isEmpty()) {
            Toast.makeText(context, "没有可下载的章节", Toast.LENGTH_SHORT).show()
            return false
        }
        // The application context is handed to the long-running job instead of the caller's
        // context, which may be short-lived.
        val appContext = context.applicationContext
        Toast.makeText(context, "开始下载「${work.title}」", Toast.LENGTH_SHORT).show()
        val job = scope.launch {
            downloadWork(appContext, work, chapters, repository)
        }
        jobs[work.id] = job
        // The two-argument remove deletes the entry only while it still maps to this Job, so a
        // newer download of the same work keeps its entry.
        job.invokeOnCompletion { jobs.remove(work.id, job) }
        return true
    }

    /**
     * Runs on the IO scope. Success ends in Completed, cancellation ends in Cancelled and is
     * rethrown, and any other exception ends in Failed with a toast.
     */
    private suspend fun downloadWork(
        context: Context,
        work: ComicWorkDetailDto,
        chapters: List<ComicChapterDto>,
        repository: ComicRepository
    ) {
        try {
            val workDir = ComicLocalPaths.workDirectory(work.id, work.title)
            workDir.mkdirs()
            val author = work.author?.joinToString(" / ").orEmpty()
            // Reuses stored metadata from an earlier run when it exists. The copy below keeps the
            // old title, author or cover when the new value is blank.
            var info = ComicDownloadStore.readInfo(workDir) ?: ComicLocalInfo(
                workId = work.id,
                title = work.title,
                author = author,
                coverUrl = work.coverUrl,
                chapters = emptyList(),
                complete = false,
                updatedAt = System.currentTimeMillis()
            )
            info = info.copy(
                title = work.title.ifBlank { info.title },
                author = author.ifBlank { info.author },
                coverUrl = work.coverUrl.ifBlank { info.coverUrl },
                updatedAt = System.currentTimeMillis()
            )
            // Metadata is written before any page is fetched. If the run later fails, this file
            // keeps whatever chapter list it had before, or an empty one.
            ComicDownloadStore.writeInfo(workDir, info)

            updateProgress(
                ComicDownloadProgress(
                    workId = work.id,
                    title = work.title,
                    status = ComicDownloadStatus.Running,
                    chapterTotal = chapters.size,
                    message = "准备下载…"
                )
            )
            // Failures while fetching the cover are swallowed inside downloadCover and do not stop
            // the chapter downloads.
            downloadCover(work.coverUrl, ComicLocalPaths.coverFile(workDir))

            val localChapters = mutableListOf<ComicLocalChapterInfo>()
            for (chapter in chapters) {
                // Checked once per chapter, so a cancel is honoured between chapters even when a
                // chapter has no pages.
                coroutineContext.ensureActive()
                // Gives the 1-based position used for display; the third chapter in the list
                // yields 3.
                val chapterIndex = chapters.indexOf(chapter) + 1
                val chapterTitle = chapter.name.ifBlank { "第 ${chapter.sort} 话" }
                updateProgress(
                    ComicDownloadProgress(
                        workId = work.id,
                        title = work.title,
                        status = ComicDownloadStatus.Running,
                        chapterIndex = chapterIndex,
                        chapterTotal = chapters.size,
                        message = "正在下载 $chapterTitle"
                    )
                )
                val chapterDir = ComicLocalPaths.chapterDirectory(workDir, chapter.sort, chapter.id, chapterTitle)
                chapterDir.mkdirs()
                // getOrThrow turns a failed chapter fetch into an exception, which ends the whole
                // work as Failed.
                val read = repository.fetchChapterRead(chapter.id).getOrThrow()
                val pages = read.pages.orEmpty()
                pages.takeIf { it.isNotEmpty() }?.let { readyPages ->
                    // 同时最多保存 3 页
                    val semaphore = Semaphore(3)
                    val pageDoneCounter = AtomicInteger(0)
                    // Every page gets an async, but the semaphore lets only three at a time save.
                    // One failing page cancels its sibling pages and rethrows into the catch
                    // below.
                    coroutineScope {
                        readyPages.mapIndexed { pageOffset, page ->
                            async {
                                semaphore.withPermit {
                                    ensureActive()
                                    // Falls back to the page's list position when the server index
                                    // is not positive; index 0 at offset 4 becomes page 5.
                                    val pageIndex = page.index.takeIf { it > 0 } ?: (pageOffset + 1)
                                    val existingFile =
                                        ComicLocalPaths.resolveExistingPageFile(chapterDir, pageIndex, page.imageUrl)
                                    // A file that is already saved is skipped. For a GIF URL,
                                    // though, the existing file must itself be a GIF, otherwise
                                    // the page is fetched again.
                                    val alreadyDownloaded =
                                        existingFile != null &&
                                            (!ComicImageFormat.isGifUrl(page.imageUrl) || ComicImageFormat.isGifFile(existingFile))
                                    if (!alreadyDownloaded) {
                                        val target =
                                            ComicLocalPaths.pageFile(chapterDir, pageIndex, page.imageUrl)
                                        if (ComicImageFormat.isGifUrl(page.imageUrl)) {
                                            // GIF pages are saved as raw bytes, while all other
                                            // pages are decoded, possibly unscrambled with the
                                            // chapter's scramble id, and re-encoded as JPEG.
                                            val bytes = ComicPageImageLoader.fetchBytes(page.imageUrl)
                                                ?: error("页图下载失败：第 $pageIndex 页")
                                            saveRawBytes(bytes, target)
                                        } else {
                                            val bitmap = ComicPageImageLoader.loadUncached(
                                                imageUrl = page.imageUrl,
                                                readId = read.chapterId,
                                                scrambleId = read.scrambleId,
                                                alt = page.alt
                                            ) ?: error("页图下载失败：第 $pageIndex 页")
                                            try {
                                                saveBitmapJpeg(bitmap, target)
                                            } finally {
                                                if (!bitmap.isRecycled) {
                                                    bitmap.recycle()
                                                }
                                            }
                                        }
                                    }
                                    // Counts finished pages rather than page numbers, because
                                    // pages complete out of order.
                                    val doneInChapter = pageDoneCounter.incrementAndGet()
                                    updateProgress(
                                        ComicDownloadProgress(
                                            workId = work.id,
                                            title = work.title,
                                            status = ComicDownloadStatus.Running,
                                            chapterIndex = chapterIndex,
                                            chapterTotal = chapters.size,
                                            pageIndex = doneInChapter,
                                            pageTotal = readyPages.size,
                                            message = "第 $chapterIndex/${chapters.size} 章 · " +
                                                "$doneInChapter/${readyPages.size} 页"
                                        )
                                    )
                                }
                            }
                        }.awaitAll()
                    }
                }
                // A chapter is recorded as complete once all of its pages have finished. Because
                // every entry is added with complete set to true, the work's complete flag below
                // is true whenever this point is reached.
                localChapters.add(
                    ComicLocalChapterInfo(
                        id = chapter.id,
                        sort = chapter.sort,
                        name = chapterTitle,
                        folder = chapterDir.name,
                        pageCount = pages.size,
                        complete = true
                    )
                )
            }

            info = info.copy(
                chapters = localChapters,
                complete = localChapters.all { it.complete },
                updatedAt = System.currentTimeMillis()
            )
            ComicDownloadStore.writeInfo(workDir, info)
            // pageIndex and pageTotal of 1/1 make the bar read full.
            updateProgress(
                ComicDownloadProgress(
                    workId = work.id,
                    title = work.title,
                    status = ComicDownloadStatus.Completed,
                    chapterIndex = chapters.size,
                    chapterTotal = chapters.size,
                    pageIndex = 1,
                    pageTotal = 1,
                    message = "下载完成"
                )
            )
            // The scope runs on IO, so showing a Toast requires switching to the main thread.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "「${work.title}」下载完成", Toast.LENGTH_SHORT).show()
            }
        } catch (e: CancellationException) {
            // The Cancelled state is written only when no Job is registered, as after cancel(), or
            // when the registered Job is this one. This stops it from overwriting the progress of
            // a newer download of the same work.
            val current = jobs[work.id]
            if (current == null || current === coroutineContext[Job]) {
                updateProgress(
                    ComicDownloadProgress(
                        workId = work.id,
                        title = work.title,
                        status = ComicDownloadStatus.Cancelled,
                        message = "已取消"
                    )
                )
            }
            throw e
        } catch (e: Exception) {
            // The stored status message is cut to 80 characters, while the toast shows the full
            // exception message.
            val msg = e.message?.take(80).orEmpty().ifBlank { "下载失败" }
            updateProgress(
                ComicDownloadProgress(
                    workId = work.id,
                    title = work.title,
                    status = ComicDownloadStatus.Failed,
                    message = msg
                )
            )
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "下载失败：${e.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun updateProgress(value: ComicDownloadProgress) {
        _progress.update { current -> current + (value.workId to value) }
    }

    /**
     * Writes to a .tmp sibling and then moves it over the target, so a partly written file never
     * carries the page's final name. If the rename fails, the bytes are copied instead.
     */
    private fun saveRawBytes(bytes: ByteArray, target: File) {
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, "${target.name}.tmp")
        tmp.writeBytes(bytes)
        // The old target is deleted first because File.renameTo can fail when the destination
        // already exists.
        if (target.exists()) {
            target.delete()
        }
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * Compresses at JPEG quality 90. A false result from compress throws, which fails the page and
     * with it the whole download.
     */
    private fun saveBitmapJpeg(bitmap: Bitmap, target: File) {
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, "${target.name}.tmp")
        FileOutputStream(tmp).use { out ->
            val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            if (!ok) {
                error("图片保存失败")
            }
        }
        if (target.exists()) {
            target.delete()
        }
        if (!tmp.renameTo(target)) {
            tmp.copyTo(target, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * Any exception is absorbed by runCatching. The early returns inside the inline lambdas leave
     * this function without writing anything.
     */
    private suspend fun downloadCover(coverUrl: String, target: File) {
        if (coverUrl.isBlank()) return
        // An existing cover larger than 512 bytes counts as already downloaded.
        if (target.exists() && target.length() > 512L) return
        runCatching {
            val url = ComicAssetUrls.resolve(coverUrl)
            val proxy = ComicAssetUrls.isProxyUrl(url)
            // Proxy URLs go through the client with the auth and attestation interceptors. Direct
            // URLs instead carry the referer and asset headers built below.
            val client = if (proxy) proxyHttpClient else directHttpClient
            val request = Request.Builder().url(url).get().apply {
                if (!proxy) {
                    val referer = ComicDirectClient.resolveAssetRefererForLoading()
                    ComicDirectClient.buildAssetHeaders(referer, coverUrl).forEach { (name, value) ->
                        header(name, value)
                    }
                }
            }.build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return
                val bytes = response.body?.bytes() ?: return
                target.parentFile?.mkdirs()
                target.writeBytes(bytes)
            }
        }
    }

    /**
     * Requires both the legacy write permission and a working write to the download root.
     * Otherwise it shows a prompt suited to the Android version and opens the storage-permission
     * screen, ignoring any failure to start it.
     */
    private fun ensureStorageAccess(context: Context): Boolean {
        if (DownloadPaths.hasLegacyWritePermission(context) && DownloadPaths.canWriteToRoot(context)) {
            return true
        }
        Toast.makeText(
            context,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                "请先在系统设置中授予「所有文件访问」权限后再下载"
            } else {
                "请先授予存储权限后再下载"
            },
            Toast.LENGTH_LONG
        ).show()
        runCatching {
            context.startActivity(DownloadPaths.buildManageStorageIntent(context))
        }
        // Always false after prompting, so the user has to start the download again once access is
        // granted.
        return false
    }
}
