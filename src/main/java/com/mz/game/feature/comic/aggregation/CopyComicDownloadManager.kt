/*
 * Keeps one background download per comic (keyed by pathWord) that saves its cover and every
 * chapter's page images under a local folder and publishes per-comic progress as a StateFlow map.
 * enqueue checks storage access, duplicates and empty chapter lists, then launches downloadWork on
 * a shared IO scope and records the Job in jobs. downloadWork writes the info file, fetches the
 * cover, walks chapters one by one with up to three pages at once, then rewrites the info file and
 * posts Completed, Cancelled or Failed. cancel and deleteDownloaded act on the same jobs and
 * progress state.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context
import android.os.Build
import android.widget.Toast
import com.mz.game.data.remote.MzOkHttp
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.remote.copymanga.CopyMangaWorkDetail
import com.mz.game.data.repository.CopyMangaRepository
import com.mz.game.download.DownloadPaths
import java.io.File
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request

object CopyComicDownloadManager {
    /**
     * The SupervisorJob lets one comic's failed download end without cancelling the other
     * downloads in this scope; IO suits the blocking network and file calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val httpClient = MzOkHttp.baseBuilder().build()
    /**
     * Entries are removed by cancel or by the job's own completion handler, which removes only its
     * own Job so a newer job under the same key is kept.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Holds the latest progress per pathWord; entries stay after a download ends until
     * deleteDownloaded removes them.
     */
    private val _progress = MutableStateFlow<Map<String, CopyDownloadProgress>>(emptyMap())
    val progress: StateFlow<Map<String, CopyDownloadProgress>> = _progress.asStateFlow()

    /**
     * Returns null for a comic that was never started here or whose entry was deleted.
     */
    fun progressFor(pathWord: String): CopyDownloadProgress? = _progress.value[pathWord]

    /**
     * Only the Running status counts; Completed, Failed and Cancelled entries all read as not
     * running.
     */
    fun isRunning(pathWord: String): Boolean = progressFor(pathWord)?.status == CopyDownloadStatus.Running

    /**
     * The job is removed from jobs before it is cancelled, so the catch in downloadWork finds no
     * job and also reports Cancelled instead of skipping. Even with no job, a Cancelled entry is
     * written, keeping the old title or an empty one.
     */
    fun cancel(pathWord: String) {
        jobs.remove(pathWord)?.cancel()
        updateProgress(
            CopyDownloadProgress(
                pathWord = pathWord,
                title = progressFor(pathWord)?.title.orEmpty(),
                kind = "comic",
                status = CopyDownloadStatus.Cancelled,
                message = "已取消",
            )
        )
    }

    /**
     * Cancels first so no page writes land while the store deletes the folder; the progress entry
     * is dropped only if deletion succeeded.
     */
    fun deleteDownloaded(pathWord: String): Boolean {
        if (isRunning(pathWord)) cancel(pathWord)
        val ok = CopyComicDownloadStore.deleteByPathWord(pathWord)
        if (ok) _progress.update { it - pathWord }
        return ok
    }

    /**
     * Returns true only when a job was launched. The toasts are shown directly, so the caller must
     * be on a thread that can show them.
     */
    fun enqueue(context: Context, work: CopyMangaWorkDetail, repository: CopyMangaRepository = CopyMangaRepository()): Boolean {
        if (!ensureStorageAccess(context)) return false
        // Running state is read from the progress map and from an active job in jobs.
        if (isRunning(work.pathWord) || jobs[work.pathWord]?.isActive == true) {
            Toast.makeText(context, "该漫画正在下载中", Toast.LENGTH_SHORT).show()
            return false
        }
        if (work.chapters.isEmpty()) {
            Toast.makeText(context, "没有可下载的章节", Toast.LENGTH_SHORT).show()
            return false
        }
        // The long-running job keeps only the application context, not the caller's Activity.
        val appContext = context.applicationContext
        Toast.makeText(context, "开始下载「${work.title}」", Toast.LENGTH_SHORT).show()
        val job = scope.launch {
            // Chapters run in ascending index order, e.g. indices 2, 0, 1 are fetched as 0, 1, 2.
            downloadWork(appContext, work, work.chapters.sortedBy { it.index }, repository)
        }
        jobs[work.pathWord] = job
        // If the job has already finished, the handler runs at once, so the entry stored just
        // above is still removed.
        job.invokeOnCompletion { jobs.remove(work.pathWord, job) }
        return true
    }

    private suspend fun downloadWork(
        context: Context,
        work: CopyMangaWorkDetail,
        chapters: List<CopyMangaChapter>,
        repository: CopyMangaRepository,
    ) {
        val comicDir = CopyLocalPaths.comicWorkDirectory(work.pathWord, work.title)
        comicDir.mkdirs()
        // An existing info file is reused so earlier metadata survives a new run.
        var info = CopyComicDownloadStore.readInfo(comicDir) ?: CopyLocalInfo(
            pathWord = work.pathWord,
            title = work.title,
            author = work.author,
            coverUrl = work.coverUrl,
            kind = "comic",
            chapters = emptyList(),
            complete = false,
            updatedAt = System.currentTimeMillis(),
        )
        // Blank new fields keep the stored value: an empty author with a stored author keeps the
        // stored one.
        info = info.copy(
            title = work.title.ifBlank { info.title },
            author = work.author.ifBlank { info.author },
            coverUrl = work.coverUrl.ifBlank { info.coverUrl },
            kind = "comic",
            updatedAt = System.currentTimeMillis(),
        )
        // The info file exists before any page is fetched, so a failed run still leaves it on
        // disk.
        CopyComicDownloadStore.writeInfo(comicDir, info)
        updateProgress(
            CopyDownloadProgress(
                pathWord = work.pathWord,
                title = work.title,
                kind = "comic",
                status = CopyDownloadStatus.Running,
                chapterTotal = chapters.size,
                message = "准备下载…",
            )
        )

        try {
            // Cover errors are swallowed inside downloadCover and never stop the chapters.
            downloadCover(work.coverUrl, CopyLocalPaths.coverFile(comicDir))
            val chapterResults = mutableListOf<CopyLocalChapterInfo>()

            chapters.forEachIndexed { chapterIndex, chapter ->
                coroutineContext.ensureActive()
                val displayIndex = chapterIndex + 1
                // A blank name falls back to index plus one, so chapter index 4 is shown as number
                // 5.
                val title = chapter.name.ifBlank { "第 ${chapter.index + 1} 话" }
                updateProgress(
                    CopyDownloadProgress(
                        pathWord = work.pathWord,
                        title = work.title,
                        kind = "comic",
                        status = CopyDownloadStatus.Running,
                        chapterIndex = displayIndex,
                        chapterTotal = chapters.size,
                        message = "正在下载 $title",
                    )
                )

                val chapterDir = CopyLocalPaths.chapterDirectory(comicDir, chapter.index, chapter.uuid, title)
                chapterDir.mkdirs()
                // A failed image list throws into the generic catch, marking the whole comic
                // Failed.
                val images = repository.fetchComicChapterImages(work.pathWord, chapter.uuid).getOrThrow()
                val urls = images.imageUrls
                // A chapter with no image URLs is recorded as complete with zero pages and no
                // folder contents.
                if (urls.isEmpty()) {
                    chapterResults.add(
                        CopyLocalChapterInfo(
                            uuid = chapter.uuid,
                            index = chapter.index,
                            name = title,
                            folder = chapterDir.name,
                            pageCount = 0,
                            complete = true,
                        )
                    )
                    return@forEachIndexed
                }

                // At most three pages of a chapter are fetched at the same time.
                val semaphore = Semaphore(3)
                // Counts finished pages in any order, so pageIndex in progress is a count, not the
                // position of the last page.
                val downloaded = AtomicInteger(0)
                // Waits for every page; if one page fails, the others are cancelled and the error
                // propagates to the catch below.
                coroutineScope {
                    urls.mapIndexed { pageIndex, imageUrl ->
                        async {
                            semaphore.withPermit {
                                // Checked after taking a permit, so pages that waited do no work
                                // once the job is cancelled.
                                ensureActive()
                                val pageNumber = pageIndex + 1
                                // Pages already on disk are counted as done without fetching,
                                // letting a rerun resume a partial chapter.
                                val existing = CopyLocalPaths.resolveExistingPageFile(chapterDir, pageNumber, imageUrl)
                                if (existing != null) {
                                    val done = downloaded.incrementAndGet()
                                    updateProgress(
                                        CopyDownloadProgress(
                                            pathWord = work.pathWord,
                                            title = work.title,
                                            kind = "comic",
                                            status = CopyDownloadStatus.Running,
                                            chapterIndex = displayIndex,
                                            chapterTotal = chapters.size,
                                            pageIndex = done,
                                            pageTotal = urls.size,
                                            message = "第 $displayIndex/${chapters.size} 章 · $done/${urls.size} 页",
                                        )
                                    )
                                    return@withPermit
                                }
                                val target = CopyLocalPaths.pageFile(chapterDir, pageNumber, imageUrl)
                                // A null result becomes an IllegalStateException carrying the page
                                // number, which fails the comic.
                                val bytes = fetchBytes(imageUrl)
                                    ?: error("页图下载失败：第 $pageNumber 页")
                                saveRawBytes(bytes, target)
                                val done = downloaded.incrementAndGet()
                                updateProgress(
                                    CopyDownloadProgress(
                                        pathWord = work.pathWord,
                                        title = work.title,
                                        kind = "comic",
                                        status = CopyDownloadStatus.Running,
                                        chapterIndex = displayIndex,
                                        chapterTotal = chapters.size,
                                        pageIndex = done,
                                        pageTotal = urls.size,
                                        message = "第 $displayIndex/${chapters.size} 章 · $done/${urls.size} 页",
                                    )
                                )
                            }
                        }
                    }.awaitAll()
                }

                chapterResults.add(
                    CopyLocalChapterInfo(
                        uuid = chapter.uuid,
                        index = chapter.index,
                        name = title,
                        folder = chapterDir.name,
                        pageCount = urls.size,
                        complete = true,
                    )
                )
            }

            // The chapter list is replaced by this run's results; each entry added in the loop has
            // complete set to true.
            info = info.copy(chapters = chapterResults, complete = chapterResults.all { it.complete }, updatedAt = System.currentTimeMillis())
            CopyComicDownloadStore.writeInfo(comicDir, info)
            updateProgress(
                CopyDownloadProgress(
                    pathWord = work.pathWord,
                    title = work.title,
                    kind = "comic",
                    status = CopyDownloadStatus.Completed,
                    chapterIndex = chapters.size,
                    chapterTotal = chapters.size,
                    pageIndex = 1,
                    pageTotal = 1,
                    message = "下载完成",
                )
            )
            // Toasts need the main thread, so this switches from the IO dispatcher.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "「${work.title}」下载完成", Toast.LENGTH_SHORT).show()
            }
        } catch (e: CancellationException) {
            val current = jobs[work.pathWord]
            // Cancelled is written only if no other job has taken this comic's slot, so a newer
            // download's progress is not overwritten.
            if (current == null || current === coroutineContext[Job]) {
                updateProgress(
                    CopyDownloadProgress(
                        pathWord = work.pathWord,
                        title = work.title,
                        kind = "comic",
                        status = CopyDownloadStatus.Cancelled,
                        message = "已取消",
                    )
                )
            }
            // Rethrowing keeps the coroutine in the cancelled state.
            throw e
        } catch (e: Exception) {
            // The stored message is cut to 80 characters or replaced by a default when blank; the
            // toast below shows the full message.
            val msg = e.message?.take(80).orEmpty().ifBlank { "下载失败" }
            updateProgress(
                CopyDownloadProgress(
                    pathWord = work.pathWord,
                    title = work.title,
                    kind = "comic",
                    status = CopyDownloadStatus.Failed,
                    message = msg,
                )
            )
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "下载失败：${e.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun updateProgress(value: CopyDownloadProgress) {
        // update retries atomically, so concurrent page coroutines do not lose each other's
        // entries.
        _progress.update { it + (value.pathWord to value) }
    }

    /**
     * Runs the request synchronously; a non-success status, a missing body or any thrown exception
     * all yield null.
     */
    private fun fetchBytes(url: String): ByteArray? = runCatching {
        val call = httpClient.newCall(
            Request.Builder().url(url).get().build()
        )
        call.execute().use { response ->
            if (!response.isSuccessful) return null
            response.body?.bytes()
        }
    }.getOrNull()

    /**
     * Bytes go to a name.tmp file first, so the target name appears only after the full write when
     * the rename succeeds; otherwise the temp file is copied over and then deleted.
     */
    private fun saveRawBytes(bytes: ByteArray, target: File) {
        target.parentFile?.mkdirs()
        val temp = File(target.parentFile, "${target.name}.tmp")
        temp.writeBytes(bytes)
        if (target.exists()) target.delete()
        if (!temp.renameTo(target)) {
            temp.copyTo(target, overwrite = true)
            temp.delete()
        }
    }

    private fun downloadCover(coverUrl: String, target: File) {
        if (coverUrl.isBlank()) return
        // An existing cover over 512 bytes is kept and not fetched again.
        if (target.exists() && target.length() > 512L) return
        runCatching {
            // A failed fetch returns from downloadCover; other errors are dropped by runCatching,
            // and the bytes are written straight to the target.
            val bytes = fetchBytes(coverUrl) ?: return
            target.parentFile?.mkdirs()
            target.writeBytes(bytes)
        }
    }

    private fun ensureStorageAccess(context: Context): Boolean {
        // Both checks must pass; the toast text depends on whether the device runs API level R or
        // later.
        val ok = DownloadPaths.hasLegacyWritePermission(context) && DownloadPaths.canWriteToRoot(context)
        if (!ok) {
            val message = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                "请先在系统设置中授予「所有文件访问」权限后再下载"
            } else {
                "请先授予存储权限后再下载"
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }
}
