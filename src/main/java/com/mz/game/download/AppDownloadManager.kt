/*
 * A singleton that turns download requests into stored tasks and hands them to
 * DownloadForegroundService. Every enqueue method checks, in order, legacy write permission, a
 * writable download root and a login session. It then checks for a member-accelerated conflict,
 * except in enqueueExternalResource, which skips that check. Next it reuses or discards the latest
 * task for the same software id, and only then prepares a URL and creates a row through
 * DownloadRepository. init must run first, because appContext and repository are lateinit and any
 * earlier access throws. Task state lives in the database, while start, pause and cancel commands
 * go to the service.
 */
package com.mz.game.download

import android.annotation.SuppressLint
import android.content.Context
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.data.remote.dto.MemberDownloadRouteDto
import com.mz.game.data.remote.dto.SoftwareDownloadPrepareResponse
import com.mz.game.data.repository.DownloadRepository
import com.mz.game.domain.model.DownloadStatus
import com.mz.game.domain.model.SoftwareDisplayItem
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * 游戏下载统一入口。实际下载由 [DownloadForegroundService] 执行。
 */
object AppDownloadManager {

    /**
     * The lint suppression covers keeping a Context in an object; init stores only the application
     * context here.
     */
    @SuppressLint("StaticFieldLeak")
    private lateinit var appContext: Context
    private lateinit var repository: DownloadRepository

    /**
     * Each call builds a fresh repository over the DAO from UserDatabase.getInstance, replacing
     * any earlier one.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        repository = DownloadRepository(UserDatabase.getInstance(appContext).downloadDao())
    }

    fun observeTasks(): Flow<List<DownloadTaskEntity>> = repository.observeTasks()

    suspend fun fetchMemberDownloadRoutes(): Result<List<MemberDownloadRouteDto>> =
        repository.fetchMemberDownloadRoutes()

    /**
     * Which task counts as latest is decided by the repository query; null means no task exists
     * for this id.
     */
    suspend fun getLatestTask(softwareId: String): DownloadTaskEntity? =
        repository.getLatestBySoftwareId(softwareId)

    /** 向服务器请求 prepare，并从中解析出可用的下载直链。 */
    suspend fun resolveSoftwareDownloadUrl(
        softwareId: String,
        downloadPath: String = "standard",
    ): Result<String> {
        // Without a session this fails before any network call is made.
        if (!SessionManager.hasSession()) {
            return Result.failure(IllegalStateException("请先登录后再获取下载链接"))
        }
        // A failure from prepareDownload passes through unchanged, and mapCatching turns a URL
        // resolution failure thrown by getOrThrow into a failed Result.
        return repository.prepareDownload(softwareId, downloadPath)
            .mapCatching { prepare -> resolvePrepareUrl(prepare).getOrThrow() }
    }

    /** 热帖文件下载：优先走 prepare，失败时回退到文件直链或传入的兜底 URL。 */
    suspend fun resolveHotFileDownloadUrl(
        fileId: String,
        downloadPath: String = "standard",
        fallbackUrl: String? = null,
    ): Result<String> {
        if (!SessionManager.hasSession()) {
            return Result.failure(IllegalStateException("请先登录后再获取下载链接"))
        }
        // Hot files reuse the task and URL rules by way of a synthetic id with a "hotfile:"
        // prefix; enqueueHotPostFile builds the same id, so URL checks and stored tasks agree.
        val softwareId = "hotfile:$fileId"
        val prepared = repository.prepareHotFileDownload(fileId, downloadPath)
        // A successful prepare decides the outcome even when its URL is rejected (for example a
        // proxy URL), so the direct and fallback URLs are tried only when the prepare call itself
        // fails.
        if (prepared.isSuccess) {
            return resolvePrepareUrl(prepared.getOrThrow())
        }

        // A failed fetch is collapsed to an empty string and handed to the same runnable check as
        // a real URL.
        val fetchedDirect = repository.fetchHotFileDirectUrl(fileId).getOrNull().orEmpty()
        if (DownloadUrlRules.isRunnableDownloadUrl(fetchedDirect, softwareId)) {
            return Result.success(fetchedDirect)
        }

        val fallbackDirect = fallbackUrl?.trim().orEmpty()
        if (DownloadUrlRules.isRunnableDownloadUrl(fallbackDirect, softwareId)) {
            return Result.success(fallbackDirect)
        }

        // The prepare error is preferred, so the caller sees the server's reason rather than the
        // generic message.
        return Result.failure(
            prepared.exceptionOrNull() ?: IllegalStateException("下载链接不可用"),
        )
    }

    private fun resolvePrepareUrl(prepare: SoftwareDownloadPrepareResponse): Result<String> {
        var url = prepare.directUrl?.trim().orEmpty()
        if (url.isBlank()) url = prepare.downloadUrl?.trim().orEmpty()
        if (url.isBlank()) return Result.failure(IllegalStateException("下载链接不可用"))
        if (DownloadUrlRules.isProxyDownloadUrl(url)) {
            return Result.failure(IllegalStateException("服务器未返回直链，请联系管理员"))
        }
        return Result.success(url)
    }

    /** 使用已调用 prepare 信息创建任务并立即加入队列。 */
    suspend fun enqueuePrepared(
        softwareId: String,
        softwareTitle: String,
        iconUrl: String?,
        prepare: SoftwareDownloadPrepareResponse,
    ): Result<DownloadTaskEntity> {
        // Each guard returns before the database or the server is touched.
        if (!DownloadPaths.hasLegacyWritePermission(appContext)) {
            return Result.failure(IllegalStateException("请先授予存储权限"))
        }
        if (!DownloadPaths.canWriteToRoot(appContext)) {
            return Result.failure(IllegalStateException("无法写入下载目录，请检查「所有文件访问」权限"))
        }
        if (!SessionManager.hasSession()) {
            return Result.failure(IllegalStateException("请先登录后再下载"))
        }
        // The response's pathType, not a caller argument, drives both the conflict check and the
        // reuse decision; a null pathType counts as "standard".
        val pathType = prepare.pathType ?: "standard"
        // A non-null result means another accelerated task blocks this one, and it is returned as
        // is.
        memberAcceleratedConflict(softwareId, pathType)?.let { return it }

        // A non-null reuse result is returned directly; null means the old task, if any, was
        // discarded and a new one should be created.
        repository.getLatestBySoftwareId(softwareId)?.let { existing ->
            tryReuseExistingTask(existing, pathType)?.let { return it }
        }

        // A null or blank server file name falls back to the title plus ".bin", and a blank title
        // falls back to the id; for example, title "" with id "42" gives "42.bin".
        val fileName = prepare.fileName?.takeIf { it.isNotBlank() }
            ?: "${softwareTitle.ifBlank { softwareId }}.bin"
        val targetFile = DownloadPaths.resolveTargetFile(softwareId, fileName)
        val effectiveTitle = softwareTitle.ifBlank { fileName }
        val task = repository.createTaskFromPrepare(
            softwareId = softwareId,
            title = effectiveTitle,
            iconUrl = iconUrl,
            prepare = prepare,
            localPath = targetFile.absolutePath,
            downloadPath = pathType,
        )
        // Going through startNewTask means the sponsor counter is bumped only when the service
        // actually starts.
        return startNewTask(task)
    }

    /** 会员独立下载路线：直接以服务端直链入队下载。 */
    suspend fun enqueueExternalResource(
        softwareId: String,
        title: String,
        iconUrl: String?,
        downloadUrl: String,
        fileName: String,
        fileSize: Long,
    ): Result<DownloadTaskEntity> {
        if (!DownloadPaths.hasLegacyWritePermission(appContext)) {
            return Result.failure(IllegalStateException("请先授予存储权限"))
        }
        if (!DownloadPaths.canWriteToRoot(appContext)) {
            return Result.failure(IllegalStateException("无法写入下载目录，请检查「所有文件访问」权限"))
        }
        if (!SessionManager.hasSession()) {
            return Result.failure(IllegalStateException("请先登录青禾账号后再下载"))
        }
        // The URL is validated before the reuse lookup, so an invalid URL never causes an existing
        // task to be discarded.
        if (!DownloadUrlRules.isRunnableDownloadUrl(downloadUrl, softwareId)) {
            return Result.failure(IllegalStateException("下载直链格式无效"))
        }

        // Reuse is judged against "standard", so an existing task stored with any other path is
        // discarded and replaced.
        repository.getLatestBySoftwareId(softwareId)?.let { existing ->
            tryReuseExistingTask(existing, "standard")?.let { return it }
        }

        val targetFile = DownloadPaths.resolveTargetFile(softwareId, fileName)
        val task = repository.createTaskFromDirectUrl(
            softwareId = softwareId,
            title = title,
            iconUrl = iconUrl,
            downloadUrl = downloadUrl,
            fileName = fileName,
            fileSize = fileSize,
            localPath = targetFile.absolutePath,
        )
        return startNewTask(task)
    }

    /** 热帖文件下载：统一 API 不可用时，直链仅作兜底，不能绕过普通下载限速。 */
    suspend fun enqueueHotPostFile(
        fileId: String,
        fileName: String,
        fileSize: Long,
        downloadPath: String = "standard",
        directUrl: String? = null,
    ): Result<DownloadTaskEntity> {
        if (!DownloadPaths.hasLegacyWritePermission(appContext)) {
            return Result.failure(IllegalStateException("请先授予存储权限"))
        }
        if (!DownloadPaths.canWriteToRoot(appContext)) {
            return Result.failure(IllegalStateException("无法写入下载目录，请检查「所有文件访问」权限"))
        }
        if (!SessionManager.hasSession()) {
            return Result.failure(IllegalStateException("请先登录后再下载"))
        }

        val softwareId = "hotfile:$fileId"
        // The conflict and reuse checks run before prepareHotFileDownload, so a reusable task
        // needs no server call.
        memberAcceleratedConflict(softwareId, downloadPath)?.let { return it }

        repository.getLatestBySoftwareId(softwareId)?.let { existing ->
            tryReuseExistingTask(existing, downloadPath)?.let { return it }
        }

        val prepared = repository.prepareHotFileDownload(fileId, downloadPath)
        if (prepared.isSuccess) {
            val prepare = prepared.getOrThrow()
            // The server's file name is preferred over the caller's and also becomes the task
            // title.
            val resolvedName = prepare.fileName?.takeIf { it.isNotBlank() } ?: fileName
            val targetFile = DownloadPaths.resolveTargetFile(softwareId, resolvedName)
            val task = repository.createTaskFromPrepare(
                softwareId = softwareId,
                title = resolvedName,
                iconUrl = null,
                prepare = prepare,
                localPath = targetFile.absolutePath,
                downloadPath = downloadPath,
            )
            return startNewTask(task)
        }

        // From here on prepare has failed; a direct URL is used only when
        // canFallbackHotFileDirectUrl accepts that error.
        val error = prepared.exceptionOrNull()
        if (!canFallbackHotFileDirectUrl(error, downloadPath)) {
            return Result.failure(error ?: IllegalStateException("下载链接不可用"))
        }

        // An explicit runnable directUrl wins; otherwise the fetched URL is checked on the next
        // line.
        val fallbackDirect = resolveHotFileFallbackUrl(fileId, softwareId, directUrl)
        if (!DownloadUrlRules.isRunnableDownloadUrl(fallbackDirect, softwareId)) {
            return Result.failure(error ?: IllegalStateException("下载链接不可用"))
        }

        // Without a prepare response, the caller's fileName sets both the file location and the
        // title.
        val targetFile = DownloadPaths.resolveTargetFile(softwareId, fileName)
        val task = repository.createTaskFromDirectUrl(
            softwareId = softwareId,
            title = fileName,
            iconUrl = null,
            downloadUrl = fallbackDirect,
            fileName = fileName,
            fileSize = fileSize,
            localPath = targetFile.absolutePath,
            downloadPath = downloadPath,
        )
        return startNewTask(task)
    }

    suspend fun enqueue(
        game: SoftwareDisplayItem,
        downloadPath: String = "standard",
    ): Result<DownloadTaskEntity> {
        if (!DownloadPaths.hasLegacyWritePermission(appContext)) {
            return Result.failure(IllegalStateException("请先授予存储权限"))
        }
        if (!DownloadPaths.canWriteToRoot(appContext)) {
            return Result.failure(IllegalStateException("无法写入下载目录，请检查「所有文件访问」权限"))
        }
        if (!SessionManager.hasSession()) {
            return Result.failure(IllegalStateException("请先登录后再下载"))
        }

        memberAcceleratedConflict(game.id, downloadPath)?.let { return it }

        repository.getLatestBySoftwareId(game.id)?.let { existing ->
            tryReuseExistingTask(existing, downloadPath)?.let { return it }
        }

        // Prepare is called only after reuse has failed, so reused tasks cost no server round
        // trip.
        val prepared = repository.prepareDownload(game.id, downloadPath)
        // getOrElse with a non-local return exits enqueue with the prepare failure.
        val prepare = prepared.getOrElse { return Result.failure(it) }

        // A null server name falls back to packageFileName, and then to the game name plus ".apk"
        // when that is blank; for example, packageFileName "" and name "Foo" give "Foo.apk".
        val fileName = prepare.fileName ?: game.packageFileName.ifBlank { "${game.name}.apk" }
        val targetFile = DownloadPaths.resolveTargetFile(game.id, fileName)
        val task = repository.createTaskFromPrepare(
            softwareId = game.id,
            title = game.name,
            iconUrl = game.iconUrl,
            prepare = prepare,
            localPath = targetFile.absolutePath,
            downloadPath = downloadPath,
        )
        return startNewTask(task)
    }

    /**
     * Returns true when the stored task can't serve this request: its path differs, or the request
     * is an overspeed path while the task ran with one thread or fewer. Example: stored
     * "standard", requested "standard" (not overspeed), gives false.
     */
    private fun shouldReplaceExistingForPath(
        existing: DownloadTaskEntity,
        requestedPath: String,
    ): Boolean {
        if (existing.downloadPath != requestedPath) return true
        return DownloadPathIds.isOverspeedPath(requestedPath) && existing.threadCount <= 1
    }

    private suspend fun memberAcceleratedConflict(
        softwareId: String,
        downloadPath: String,
    ): Result<DownloadTaskEntity>? {
        // The policy sees every active task, so the check spans other software ids, not just this
        // one.
        val activeTasks = repository.getActiveTasks()
        if (!MemberAcceleratedDownloadPolicy.shouldBlockSecondTask(downloadPath, softwareId, activeTasks)) {
            return null
        }
        return Result.failure(IllegalStateException("同时只能加速下载 1 个任务，请先完成或取消当前下载"))
    }

    /**
     * Returns null after discarding a stale task so the caller creates a new one; a non-null
     * result is final and is returned unchanged.
     */
    private suspend fun tryReuseExistingTask(
        existing: DownloadTaskEntity,
        downloadPath: String,
    ): Result<DownloadTaskEntity>? {
        if (shouldReplaceExistingForPath(existing, downloadPath)) {
            discardStaleTask(existing)
            return null
        }
        // Downloading and Pending tasks are restarted, Paused ones resumed, and Completed ones
        // kept only if the file verifies. Failed and Cancelled tasks are always discarded.
        return when (DownloadStatus.fromStorage(existing.status)) {
            DownloadStatus.Downloading,
            DownloadStatus.Pending,
            ->
                if (canReuseExistingTask(existing)) {
                    startExistingTask(existing)
                } else {
                    discardStaleTask(existing)
                    null
                }
            DownloadStatus.Paused ->
                if (canReuseExistingTask(existing)) {
                    // resume ignores the service's start result, so this branch reports success
                    // even if the service did not start.
                    resume(existing.id)
                    Result.success(existing)
                } else {
                    discardStaleTask(existing)
                    null
                }
            DownloadStatus.Completed ->
                if (canReuseCompletedTask(existing)) {
                    Result.success(existing)
                } else {
                    discardStaleTask(existing)
                    null
                }
            DownloadStatus.Failed,
            DownloadStatus.Cancelled,
            -> {
                discardStaleTask(existing)
                null
            }
        }
    }

    /**
     * The fetched URL is returned unchecked, and a fetch failure becomes an empty string; the
     * caller runs the runnable check.
     */
    private suspend fun resolveHotFileFallbackUrl(
        fileId: String,
        softwareId: String,
        directUrl: String?,
    ): String {
        val explicit = directUrl?.trim().orEmpty()
        if (DownloadUrlRules.isRunnableDownloadUrl(explicit, softwareId)) return explicit
        return repository.fetchHotFileDirectUrl(fileId).getOrNull().orEmpty()
    }

    /**
     * Fallback is refused for member paths, for rate-limit failures and for messages containing
     * any listed keyword, so a direct URL can't stand in for those server refusals. A null error
     * leaves an empty message that matches no keyword.
     */
    private fun canFallbackHotFileDirectUrl(error: Throwable?, downloadPath: String): Boolean {
        if (DownloadPathIds.isMemberPath(downloadPath)) return false
        if (isDownloadRateLimitFailure(error)) return false
        val message = error?.message.orEmpty()
        val blockedKeywords = listOf("请先登录", "赞赏会员", "已过期", "文件不可用", "无权")
        return blockedKeywords.none { message.contains(it) }
    }

    /** 仅复用有真实下载直链的任务，不复用服务端代理 URL。 */
    private fun canReuseExistingTask(task: DownloadTaskEntity): Boolean {
        // Both downloadUrl and proxyUrl must be non-proxy before the runnable check is even made.
        if (DownloadUrlRules.isProxyDownloadUrl(task.downloadUrl) ||
            DownloadUrlRules.isProxyDownloadUrl(task.proxyUrl)
        ) {
            return false
        }
        return DownloadUrlRules.isRunnableDownloadUrl(task.downloadUrl, task.softwareId)
    }

    /**
     * Existence is checked on the calling dispatcher, and the heavier verification runs on
     * Dispatchers.IO.
     */
    private suspend fun canReuseCompletedTask(task: DownloadTaskEntity): Boolean {
        val file = File(task.localPath)
        if (!file.exists()) return false
        return withContext(Dispatchers.IO) {
            DownloadFileHelper.verifyCompletedTask(file, task)
        }
    }

    /**
     * When the service reports that it cancelled and removed the task, it has done the cleanup;
     * otherwise the manager deletes the artifacts, using threadCount, and then the row itself.
     */
    private suspend fun discardStaleTask(task: DownloadTaskEntity) {
        if (DownloadForegroundService.cancelAndRemove(appContext, task.id)) return
        DownloadFileHelper.deleteDownloadArtifacts(
            task.id,
            File(task.localPath),
            task.threadCount,
        )
        repository.deleteTask(task.id)
    }

    /**
     * New tasks go through startExistingTask too, so a new task with a proxy or unrunnable URL
     * fails there.
     */
    private suspend fun startNewTask(task: DownloadTaskEntity): Result<DownloadTaskEntity> {
        val started = startExistingTask(task)
        if (started.isSuccess) {
            DownloadSponsorTracker.recordNewDownload(appContext)
        }
        return started
    }

    private suspend fun startExistingTask(task: DownloadTaskEntity): Result<DownloadTaskEntity> {
        if (!canReuseExistingTask(task)) {
            return Result.failure(IllegalStateException("下载链接已过期，请删除任务后重新下载"))
        }
        val started = DownloadForegroundService.startTask(appContext, task.id)
        return started
            .map { task }
            .onFailure {
                // When the service can't start, the row is marked Failed, keeping its
                // downloadedBytes and storing the error message or a default text.
                repository.updateProgress(
                    task.id,
                    task.downloadedBytes,
                    DownloadStatus.Failed,
                    it.message ?: "无法启动下载服务",
                )
            }
    }

    /**
     * Fire-and-forget: the service's result is not checked or returned.
     */
    fun pause(taskId: String) {
        DownloadForegroundService.pauseTask(appContext, taskId)
    }

    fun resume(taskId: String) {
        DownloadForegroundService.startTask(appContext, taskId)
    }

    fun resumeAll() = DownloadForegroundService.resumeAll(appContext)

    /**
     * A missing task makes this a no-op. The session id and token are read first because the row
     * may be gone after removal; the session is released whichever side removed the task.
     */
    suspend fun delete(taskId: String) {
        val task = repository.getTask(taskId) ?: return
        val accelerationSessionId = task.sessionId
        val accelerationSessionToken = task.sessionToken
        if (!DownloadForegroundService.cancelAndRemove(appContext, taskId)) {
            DownloadFileHelper.deleteDownloadArtifacts(
                taskId,
                File(task.localPath),
                task.threadCount,
            )
            repository.deleteTask(taskId)
        }
        repository.releaseAcceleratedSession(accelerationSessionId, accelerationSessionToken)
    }

    suspend fun deleteWhileDownloading(taskId: String) {
        delete(taskId)
    }

    /**
     * Cancels service work, releases the accelerated session, then resets the row to Pending with
     * zero bytes and an empty error before restarting it.
     */
    suspend fun retry(taskId: String) {
        val task = repository.getTask(taskId) ?: return
        DownloadForegroundService.cancelAndRemove(appContext, taskId)
        repository.releaseAcceleratedSession(task.sessionId, task.sessionToken)
        // threadCount, the session fields and fetchDownloadId are cleared so nothing from the
        // previous attempt carries into the restart.
        repository.updateTask(
            task.copy(
                status = DownloadStatus.Pending.storageValue,
                downloadedBytes = 0L,
                errorMessage = "",
                threadCount = 0,
                sessionId = "",
                sessionToken = "",
                fetchDownloadId = 0,
            ),
        )
        DownloadForegroundService.startTask(appContext, taskId)
    }
}
