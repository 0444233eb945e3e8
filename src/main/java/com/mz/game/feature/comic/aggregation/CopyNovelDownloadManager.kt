/*
 * Downloads a novel's volumes as text into local storage on a background IO scope, one job per
 * pathWord, and publishes progress for each work through a StateFlow map keyed by pathWord.
 * enqueue checks storage access, duplicates and empty volume lists, then launches downloadWork.
 * downloadWork writes an info record, fetches the cover, fetches each volume in index order while
 * skipping ones already on disk, and finally rewrites the info record with a completion flag.
 * cancel, deleteDownloaded and the job's own catch blocks all write into the same progress map,
 * and the jobs map ties each pathWord to its live job.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context
import android.os.Build
import android.widget.Toast
import com.mz.game.data.remote.MzOkHttp
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.remote.copymanga.CopyNovelWorkDetail
import com.mz.game.data.repository.CopyMangaRepository
import com.mz.game.download.DownloadPaths
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.Request

object CopyNovelDownloadManager {

    /**
     * SupervisorJob keeps one failed download from cancelling the scope or the other downloads
     * running in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val httpClient = MzOkHttp.baseBuilder().build()
    /**
     * Entries are removed either by cancel or by the completion handler registered in enqueue.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    private val _progress = MutableStateFlow<Map<String, CopyDownloadProgress>>(emptyMap())
    val progress: StateFlow<Map<String, CopyDownloadProgress>> = _progress.asStateFlow()

    /**
     * Returns null when no download was started for this pathWord, or after deleteDownloaded
     * removed its entry.
     */
    fun progressFor(pathWord: String): CopyDownloadProgress? = progress.value[pathWord]

    fun isRunning(pathWord: String): Boolean =
        progressFor(pathWord)?.status == CopyDownloadStatus.Running

    /**
     * The job is removed before it is cancelled, so its catch block finds no entry and writes the
     * same Cancelled state again. The title is carried over from the previous progress, or is
     * empty if there was none.
     */
    fun cancel(pathWord: String) {
        jobs.remove(pathWord)?.cancel()
        updateProgress(
            CopyDownloadProgress(
                pathWord = pathWord,
                title = progressFor(pathWord)?.title.orEmpty(),
                kind = "novel",
                status = CopyDownloadStatus.Cancelled,
                message = "已取消"
            )
        )
    }

    /**
     * The progress entry is dropped only when the store reports a deletion, so a failed delete
     * leaves the last status visible.
     */
    fun deleteDownloaded(pathWord: String): Boolean {
        if (isRunning(pathWord)) cancel(pathWord)
        val deleted = CopyNovelDownloadStore.deleteByPathWord(pathWord)
        if (deleted) {
            _progress.update { current -> current - pathWord }
        }
        return deleted
    }

    fun enqueue(
        context: Context,
        work: CopyNovelWorkDetail,
        repository: CopyMangaRepository = CopyMangaRepository()
    ): Boolean {
        if (!ensureStorageAccess(context)) return false
        // The jobs check covers the window between launch and the first Running progress that
        // downloadWork writes.
        if (isRunning(work.pathWord) || jobs[work.pathWord]?.isActive == true) {
            Toast.makeText(context, "该小说正在下载中", Toast.LENGTH_SHORT).show()
            return false
        }
        if (work.chapters.isEmpty()) {
            Toast.makeText(context, "没有可下载的卷", Toast.LENGTH_SHORT).show()
            return false
        }
        val appContext = context.applicationContext
        Toast.makeText(context, "开始下载「${work.title}」", Toast.LENGTH_SHORT).show()
        val job = scope.launch {
            // Sorting by index makes volumes download, and appear in the info record, in order.
            downloadWork(appContext, work, work.chapters.sortedBy { it.index }, repository)
        }
        jobs[work.pathWord] = job
        // remove(key, value) only clears the entry while it still points to this job, so a
        // finished older job cannot remove a newer job's entry.
        job.invokeOnCompletion { jobs.remove(work.pathWord, job) }
        return true
    }

    private suspend fun downloadWork(
        context: Context,
        work: CopyNovelWorkDetail,
        chapters: List<CopyMangaChapter>,
        repository: CopyMangaRepository
    ) {
        val workDir = CopyLocalPaths.novelWorkDirectory(work.pathWord, work.title)
        workDir.mkdirs()
        // An existing info record is reused, so fields from earlier runs survive when the new
        // detail has blank values.
        var localInfo = CopyNovelDownloadStore.readInfo(workDir)
            ?: CopyLocalInfo(
                pathWord = work.pathWord,
                title = work.title,
                author = work.author,
                coverUrl = work.coverUrl,
                kind = "novel",
                chapters = emptyList(),
                complete = false,
                updatedAt = System.currentTimeMillis()
            )
        localInfo = localInfo.copy(
            title = work.title.ifBlank { localInfo.title },
            author = work.author.ifBlank { localInfo.author },
            coverUrl = work.coverUrl.ifBlank { localInfo.coverUrl },
            kind = "novel",
            updatedAt = System.currentTimeMillis()
        )
        // Written before any volume is fetched, so the directory has an info record even if the
        // run fails.
        CopyNovelDownloadStore.writeInfo(workDir, localInfo)

        updateProgress(
            CopyDownloadProgress(
                pathWord = work.pathWord,
                title = work.title,
                kind = "novel",
                status = CopyDownloadStatus.Running,
                chapterTotal = chapters.size,
                message = "准备下载…"
            )
        )

        // Holds only this run's volumes; the final info record replaces the stored chapter list
        // with it.
        val resultChapters = mutableListOf<CopyLocalChapterInfo>()
        try {
            // Cover errors are swallowed inside downloadCover and never fail the download.
            downloadCover(work.coverUrl, CopyLocalPaths.coverFile(workDir))
            chapters.forEachIndexed { index, chapter ->
                coroutineContext.ensureActive()
                // A blank name with index 0 yields the label "第 1 卷".
                val label = chapter.name.ifBlank { "第 ${chapter.index + 1} 卷" }
                updateProgress(
                    CopyDownloadProgress(
                        pathWord = work.pathWord,
                        title = work.title,
                        kind = "novel",
                        status = CopyDownloadStatus.Running,
                        chapterIndex = index + 1,
                        chapterTotal = chapters.size,
                        message = "正在下载 $label"
                    )
                )

                val chapterDir = CopyLocalPaths.chapterDirectory(
                    workDir,
                    chapter.index,
                    chapter.uuid,
                    label
                )
                chapterDir.mkdirs()
                val textFile = CopyLocalPaths.chapterTextFile(chapterDir)
                // A text file above 32 bytes counts as already downloaded.
                if (textFile.exists() && textFile.length() > 32L) {
                    // pageCount is set to 1 here because the existing text is not read back.
                    resultChapters += CopyLocalChapterInfo(
                        uuid = chapter.uuid,
                        index = chapter.index,
                        name = label,
                        folder = chapterDir.name,
                        pageCount = 1,
                        complete = true
                    )
                    return@forEachIndexed
                }

                // getOrThrow turns a failed Result into an exception that ends up in the generic
                // catch. The remaining volumes are then skipped, and the info record keeps the
                // chapter list written at the start.
                val text = repository.fetchBookChapterText(work.pathWord, chapter.uuid).getOrThrow()
                CopyNovelDownloadStore.writeChapter(chapterDir, text)
                // pageCount is the paragraph count, and a volume with no paragraphs is marked
                // incomplete, which makes the whole work incomplete.
                resultChapters += CopyLocalChapterInfo(
                    uuid = chapter.uuid,
                    index = chapter.index,
                    name = label,
                    folder = chapterDir.name,
                    pageCount = text.paragraphs.size,
                    complete = text.paragraphs.isNotEmpty()
                )
            }

            // all() is true on an empty list, but enqueue never starts a work with no volumes.
            val complete = resultChapters.all { it.complete }
            localInfo = localInfo.copy(
                chapters = resultChapters,
                complete = complete,
                updatedAt = System.currentTimeMillis()
            )
            CopyNovelDownloadStore.writeInfo(workDir, localInfo)
            updateProgress(
                CopyDownloadProgress(
                    pathWord = work.pathWord,
                    title = work.title,
                    kind = "novel",
                    status = CopyDownloadStatus.Completed,
                    chapterIndex = chapters.size,
                    chapterTotal = chapters.size,
                    message = "下载完成"
                )
            )
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "「${work.title}」下载完成", Toast.LENGTH_SHORT).show()
            }
        } catch (ce: CancellationException) {
            val current = jobs[work.pathWord]
            // Cancelled is written only when no job is registered or the registered job is this
            // one. That way a newer download's progress is not overwritten.
            if (current == null || current === coroutineContext[Job]) {
                updateProgress(
                    CopyDownloadProgress(
                        pathWord = work.pathWord,
                        title = work.title,
                        kind = "novel",
                        status = CopyDownloadStatus.Cancelled,
                        message = "已取消"
                    )
                )
            }
            throw ce
        } catch (e: Exception) {
            // A message of 200 characters is cut to 80, and a null or blank message falls back to
            // the default text.
            val failedError = e.message?.take(80).orEmpty().ifBlank { "下载失败" }
            updateProgress(
                CopyDownloadProgress(
                    pathWord = work.pathWord,
                    title = work.title,
                    kind = "novel",
                    status = CopyDownloadStatus.Failed,
                    message = failedError
                )
            )
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "下载失败：${e.message ?: "未知错误"}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun updateProgress(value: CopyDownloadProgress) {
        // update retries on concurrent writes, so progress from parallel jobs is not lost.
        _progress.update { current -> current + (value.pathWord to value) }
    }

    private fun downloadCover(coverUrl: String, target: File) {
        // && binds tighter than ||, so the cover is skipped when the URL is blank or the file
        // already exists with more than 512 bytes.
        if (coverUrl.isBlank() || target.exists() && target.length() > 512L) return
        // runCatching swallows network and IO errors, and the returns inside the inline lambdas
        // leave downloadCover itself.
        runCatching {
            httpClient.newCall(Request.Builder().url(coverUrl).get().build()).execute().use { response ->
                if (!response.isSuccessful) return
                // A missing body returns without creating the file.
                val bytes = response.body?.bytes() ?: return
                target.parentFile?.mkdirs()
                target.writeBytes(bytes)
            }
        }
    }

    private fun ensureStorageAccess(context: Context): Boolean {
        // Both the legacy write permission and an actual write check on the root must pass. The
        // prompt text differs from Android 11 (API R) onward.
        if (DownloadPaths.hasLegacyWritePermission(context) &&
            DownloadPaths.canWriteToRoot(context)
        ) return true
        Toast.makeText(
            context,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                "请先在系统设置中授予「所有文件访问」权限后再下载"
            } else {
                "请先授予存储权限后再下载"
            },
            Toast.LENGTH_LONG
        ).show()
        return false
    }
}
