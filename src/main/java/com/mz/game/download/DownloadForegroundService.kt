/*
 * Runs file downloads inside an Android foreground service, driven by intents that the companion
 * helpers send. A start intent promotes the service to the foreground. Each task then passes a
 * duplicate guard, a two-permit semaphore and runDownload, which checks the task, may refresh its
 * URL, hands it to FetchDownloadEngine and writes the final status through DownloadRepository.
 * Progress travels from the engine callback through a conflated channel to a collector that
 * updates the notification, the speed tracker, the traffic reporter and the database. Pause and
 * cancel intents act on the engine and repository directly, and cancelAndRemove waits on a shared
 * deferred that the cancel path completes. After each task ends, stopIfIdle reads the database and
 * stops the service once no task is pending or downloading.
 */
package com.mz.game.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import com.mz.game.MainActivity
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.mz.game.R
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.data.repository.DownloadRepository
import com.mz.game.domain.model.DownloadStatus
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * onBind returns null, so start intents are the only way to drive this service; it owns the
 * engine, the repository and all per-task in-memory state.
 */
class DownloadForegroundService : Service() {
    private lateinit var repository: DownloadRepository
    private lateinit var downloader: FetchDownloadEngine
    /**
     * Logs uncaught coroutine failures, and SupervisorJob keeps one failed launch from
     * cancelling the other downloads.
     */
    private val exceptionHandler = DownloadExceptionHandler()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + exceptionHandler)
    /**
     * Read and written only on the main thread: in onStartCommand and in stopForegroundAndSelf,
     * which stopIfIdle calls on Dispatchers.Main.
     */
    private var foregroundStarted = false

    // 速度追踪
    private val speedTrackers = ConcurrentHashMap<String, DownloadSpeedTracker>()
    /**
     * Holds one reporter per task that has session credentials; the entry is removed on
     * completion, cancel or failure, but kept across a pause.
     */
    private val trafficReporters = ConcurrentHashMap<String, DownloadTrafficReporter>()
    /**
     * Guards against running the same task id twice: runDownloadSafely adds the id before it waits
     * for a slot and removes it in its finally block.
     */
    private val runningTaskIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Tasks paused while still waiting for a download slot; they are skipped once a slot frees.
     */
    private val pausedTaskIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * With two permits, a third started task suspends inside withPermit until one of the first two
     * downloads returns.
     */
    private val downloadSlots = Semaphore(MAX_ACTIVE_DOWNLOADS)

    override fun onCreate() {
        super.onCreate()
        repository = DownloadRepository(UserDatabase.getInstance(this).downloadDao())
        downloader = FetchDownloadEngine(this)
        // The channel must exist before anything is posted to it on API 26 and above, so it is
        // created before any start command arrives.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // The id is marked before the coroutine starts, so a task still waiting for a slot is
            // skipped even if the engine has not seen the pause yet; this path does not promote
            // the service to the foreground.
            ACTION_PAUSE -> {
                val taskId = intent.getStringExtra(EXTRA_TASK_ID).orEmpty()
                if (taskId.isNotBlank()) {
                    pausedTaskIds.add(taskId)
                    scope.launch {
                        val task = repository.getTask(taskId)
                        if (task != null) downloader.pause(task)
                        repository.updateStatus(taskId, DownloadStatus.Paused)
                    }
                }
                return START_STICKY
            }
            // Stops the engine task, deletes the files and the row, then completes any
            // cancelAndRemove waiter; a missing row still reports removed = true, and any
            // exception reports false.
            ACTION_CANCEL -> {
                val taskId = intent.getStringExtra(EXTRA_TASK_ID).orEmpty()
                if (taskId.isNotBlank()) {
                    scope.launch {
                        try {
                            val task = repository.getTask(taskId)
                            if (task != null) {
                                withContext(Dispatchers.IO) {
                                    cancelDownloadTask(task)
                                }
                                DownloadFileHelper.deleteDownloadArtifacts(
                                    taskId,
                                    File(task.localPath),
                                    task.threadCount
                                )
                                repository.deleteTask(taskId)
                            }
                            completeCancelRemove(taskId, removed = true)
                        } catch (_: Exception) {
                            completeCancelRemove(taskId, removed = false)
                        } finally {
                            // Runs in finally so the service can stop when the cancelled task was
                            // the last active one.
                            stopIfIdle()
                        }
                    }
                }
                return START_STICKY
            }
        }

        // Any other action counts as a start, including a null intent from a sticky restart: a
        // task id starts that task, and no id resumes every pending or downloading task.
        val taskId = intent?.getStringExtra(EXTRA_TASK_ID).orEmpty()
        // When promotion fails, the task is marked failed so it does not stay Pending, and
        // START_NOT_STICKY keeps the system from recreating the service for this command.
        if (!promoteToForeground(taskId)) {
            if (taskId.isNotBlank()) {
                scope.launch { markTaskFailed(taskId, "无法启动下载服务，请稍后重试") }
            }
            return START_NOT_STICKY
        }

        if (taskId.isNotBlank()) {
            scope.launch { runDownloadSafely(taskId) }
        } else {
            scope.launch { resumePendingDownloads() }
        }
        return START_STICKY
    }

    /**
     * Calls startForeground once per foreground period; later calls return true from the flag. The
     * startup notification uses the task's own notification id, so updateNotification later
     * replaces it rather than adding a second one; without a task id, SERVICE_NOTIFICATION_ID is
     * used.
     */
    private fun promoteToForeground(taskId: String?): Boolean {
        if (foregroundStarted) return true
        return try {
            val notification = buildNotification("萌宅社区下载", "正在准备下载...", 0)
            val startupNotificationId = taskId?.takeIf { it.isNotBlank() }?.let(::taskNotificationId)
                ?: SERVICE_NOTIFICATION_ID
            // From API 29 the foreground service type is passed explicitly, here data sync.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(
                    this,
                    startupNotificationId,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(startupNotificationId, notification)
            }
            foregroundStarted = true
            true
        } catch (error: Exception) {
            Log.e(TAG, "startForeground failed", error)
            false
        }
    }

    /**
     * Launches each Pending or Downloading task in its own coroutine without waiting for it, and
     * the slot semaphore still limits how many run. The stopIfIdle call right after stops the
     * service only when the database has no such task.
     */
    private suspend fun resumePendingDownloads() {
        val tasks = UserDatabase.getInstance(this).downloadDao().getActiveTasks()
        tasks
            .filter {
                it.status == DownloadStatus.Pending.storageValue ||
                    it.status == DownloadStatus.Downloading.storageValue
            }
            .forEach { task ->
                scope.launch { resumeDownload(task) }
            }
        stopIfIdle()
    }

    /**
     * An earlier pause mark is cleared first, so an explicit start after a pause is not skipped.
     */
    private suspend fun runDownloadSafely(taskId: String) {
        pausedTaskIds.remove(taskId)
        if (!runningTaskIds.add(taskId)) {
            Log.i(TAG, "ignore duplicate start taskId=$taskId")
            return
        }
        try {
            downloadSlots.withPermit {
                // A pause that arrived while this call waited for a permit is consumed here: the
                // task does not run, and the permit is released at once.
                if (pausedTaskIds.remove(taskId)) stopIfIdle() else runDownload(taskId)
            }
        } catch (error: Exception) {
            Log.e(TAG, "runDownload failed taskId=$taskId", error)
            markTaskFailed(taskId, error.downloadUserMessage())
            stopIfIdle()
        } finally {
            runningTaskIds.remove(taskId)
        }
    }

    /**
     * Keeps the stored downloaded byte count unchanged and does nothing if the row no longer
     * exists.
     */
    private suspend fun markTaskFailed(taskId: String, message: String) {
        val task = repository.getTask(taskId) ?: return
        repository.updateProgress(
            taskId,
            task.downloadedBytes,
            DownloadStatus.Failed,
            message
        )
    }

    /**
     * Checks the task, refreshes its URL when needed, clears data that cannot be resumed, then
     * runs the engine while a collector coroutine writes progress. The returned Result picks the
     * final status, and every exit path calls stopIfIdle.
     */
    private suspend fun runDownload(taskId: String) {
        var task: DownloadTaskEntity = repository.getTask(taskId) ?: run {
            stopIfIdle()
            return
        }
        if (task.status == DownloadStatus.Completed.storageValue) {
            stopIfIdle()
            return
        }
        // The URL is checked again after the refresh below, because the refresh can replace it.
        if (!DownloadUrlRules.isRunnableDownloadUrl(task.downloadUrl, task.softwareId)) {
            markTaskFailed(taskId, "下载链接已过期，请删除任务后重新下载")
            stopIfIdle()
            return
        }

        // Size and hash are captured before the refresh so that the refreshed values can be
        // compared against them.
        val previousSize = task.fileSize
        val previousHash = task.fileHash.trim()
        if (repository.shouldRefreshDownloadUrl(task) || task.status == DownloadStatus.Failed.storageValue) {
            task = repository.refreshTaskDownloadUrl(task)
            // Example: a stored size of 1000 against a refreshed 1200 counts as changed, but a
            // stored size of 0 never does; hashes compare case-insensitively, and a blank hash on
            // either side is ignored.
            val sizeChanged = previousSize > 0L && task.fileSize > 0L && previousSize != task.fileSize
            val refreshedHash = task.fileHash.trim()
            val hashChanged = previousHash.isNotBlank() && refreshedHash.isNotBlank() &&
                !previousHash.equals(refreshedHash, ignoreCase = true)
            if (sizeChanged || hashChanged) {
                // 远端文件已变化，清理旧数据后从头下载
                downloader.reset(task)
                DownloadFileHelper.deleteDownloadArtifacts(taskId, File(task.localPath), task.threadCount)
                repository.updateFetchBinding(taskId, 0, "", "")
                repository.updateProgress(taskId, 0L, DownloadStatus.Pending, "")
                // The row is reloaded so later steps see zeroed progress and the cleared binding;
                // if the row is gone, a copy with zero bytes is used.
                task = repository.getTask(taskId) ?: task.copy(downloadedBytes = 0L)
            }
        }

        if (!DownloadUrlRules.isRunnableDownloadUrl(task.downloadUrl, task.softwareId)) {
            markTaskFailed(taskId, "下载链接已过期，请删除任务后重新下载")
            stopIfIdle()
            return
        }
        if (!DownloadPaths.canWriteToRoot(this)) {
            markTaskFailed(taskId, "无法写入下载目录，请检查存储权限")
            stopIfIdle()
            return
        }
        // 尚未绑定 Fetch 任务时，残留的本地数据不可续传
        if (task.fetchDownloadId <= 0) {
            DownloadFileHelper.deleteDownloadArtifacts(taskId, File(task.localPath), task.threadCount)
            // The write is skipped when nothing was downloaded, so a fresh task costs no extra
            // database update.
            if (task.downloadedBytes != 0L) {
                repository.updateProgress(taskId, 0L, DownloadStatus.Pending)
                task = task.copy(downloadedBytes = 0L)
            }
        }
        // Setting Downloading keeps stopIfIdle from stopping the service while the engine runs.
        repository.updateStatus(taskId, DownloadStatus.Downloading)

        val outputFile = File(task.localPath)
        // Traffic is reported only when both session fields are set, and the reporter starts from
        // the bytes already downloaded.
        val reporter = if (task.sessionId.isNotBlank() && task.sessionToken.isNotBlank()) {
            DownloadTrafficReporter(task.sessionId, task.sessionToken, task.downloadedBytes)
        } else {
            null
        }
        if (reporter != null) trafficReporters[taskId] = reporter

        // 创建速度追踪器
        val tracker = speedTrackers.getOrPut(taskId) {
            DownloadSpeedTracker().also { it.reset(task.downloadedBytes) }
        }

        // CONFLATED keeps only the newest progress, so trySend from the engine callback never
        // blocks, and slow database writes skip old updates instead of queueing them.
        val progressChannel = Channel<FetchDownloadEngine.Progress>(Channel.CONFLATED)
        val progressJob = scope.launch {
            collectDownloadProgress(
                progressChannel,
                tracker,
                taskId,
                Ref.ObjectRef<DownloadTaskEntity>().apply { element = task },
                reporter,
                Ref.LongRef(),
            )
        }

        // Closing the channel in finally ends the collector's loop, and join waits for its last
        // write, so the final status written below cannot be overwritten by a late Downloading
        // update.
        val result = try {
            downloader.download(
                task,
                { fetchDownloadId, namespace, url, sessionToken ->
                    // 记录 Fetch 任务绑定
                    runBlocking {
                        // runBlocking holds the engine's callback until the binding is stored, so
                        // fetchDownloadId is already above 0 when the next run checks it.
                        updateFetchBinding(taskId, fetchDownloadId, namespace, url, sessionToken)
                    }
                },
                { progress -> progressChannel.trySend(progress) }
            )
        } finally {
            progressChannel.close()
            progressJob.join()
        }

        result.onSuccess { file ->
            speedTrackers.remove(taskId)
            trafficReporters.remove(taskId)
            DownloadUiHints.clear(taskId)
            // The real file length wins, and a length of 0 falls back to the stored fileSize.
            // Example: a 5000-byte file with a stored size of 4800 rewrites the row with 5000 as
            // both size and downloaded bytes.
            val total = file.length().takeIf { it > 0L } ?: task.fileSize
            // The final traffic report runs in its own coroutine, so the completion write does not
            // wait on it.
            scope.launch { reportTrafficProgress(reporter, total) }
            val latest = repository.getTask(taskId)
            if (latest != null && total > 0L && latest.fileSize != total) {
                repository.updateTask(
                    latest.copy(
                        fileSize = total,
                        downloadedBytes = total,
                        status = DownloadStatus.Completed.storageValue,
                        errorMessage = ""
                    )
                )
            } else {
                repository.updateProgress(taskId, total, DownloadStatus.Completed)
            }
            // Passing total twice gives 100%, which makes the notification dismissible; a speed of
            // 0 leaves the speed out of the text.
            updateNotification(taskId, task.softwareTitle, total, total, 0L)
        }

        result.onFailure { error ->
            getSystemService(NotificationManager::class.java)?.cancel(taskNotificationId(taskId))
            val message = error.message.orEmpty()
            when {
                message.contains("暂停") -> {
                    repository.updateStatus(taskId, DownloadStatus.Paused)
                    // The tracker gets one finishing sample at the latest stored byte count;
                    // tracker and reporter stay in their maps for the resume.
                    speedTrackers[taskId]?.let { pausedTracker ->
                        val latest = repository.getTask(taskId)
                        pausedTracker.update((latest ?: task).downloadedBytes, true)
                    }
                }
                message.contains("取消") -> {
                    // A cancel reported by the engine removes the task entirely, like the
                    // ACTION_CANCEL path, but completes no cancelAndRemove waiter.
                    speedTrackers.remove(taskId)
                    trafficReporters.remove(taskId)
                    DownloadUiHints.clear(taskId)
                    DownloadFileHelper.deleteDownloadArtifacts(taskId, outputFile, task.threadCount)
                    repository.deleteTask(taskId)
                }
                else -> {
                    speedTrackers.remove(taskId)
                    trafficReporters.remove(taskId)
                    DownloadUiHints.clear(taskId)
                    // 数据已损坏时清理分片并解除 Fetch 绑定，停滞/自动恢复类错误保留进度
                    val corrupted = !message.contains("停滞") &&
                        !message.contains("自动恢复") &&
                        (message.contains("大小不符") ||
                            message.contains("分片") ||
                            message.contains("校验失败") ||
                            message.contains("已损坏") ||
                            message.contains("格式无效") ||
                            message.contains("结构不完整"))
                    // Clearing the binding sets fetchDownloadId to 0, so the next runDownload
                    // deletes any leftovers and starts again from zero bytes.
                    if (corrupted) {
                        DownloadFileHelper.deleteDownloadArtifacts(taskId, outputFile, task.threadCount)
                        repository.updateFetchBinding(taskId, 0, "", "")
                    }
                    // The latest stored byte count is preferred, since the collector may have
                    // advanced it past this local copy.
                    repository.updateProgress(
                        taskId,
                        repository.getTask(taskId)?.downloadedBytes ?: task.downloadedBytes,
                        DownloadStatus.Failed,
                        error.downloadUserMessage()
                    )
                }
            }
        }
        stopIfIdle()
    }

    /**
     * Decides from database rows, not from the in-memory sets: Paused, Failed and Completed rows
     * do not keep the service alive. Stopping switches to the main thread because it calls
     * stopForeground and changes foregroundStarted.
     */
    private suspend fun stopIfIdle() {
        val activeTasks = UserDatabase.getInstance(this).downloadDao().getActiveTasks()
        val hasRunning = activeTasks.any {
            it.status == DownloadStatus.Downloading.storageValue ||
                it.status == DownloadStatus.Pending.storageValue
        }
        if (!hasRunning) {
            withContext(Dispatchers.Main) {
                stopForegroundAndSelf()
            }
        }
    }

    private fun updateNotification(
        taskId: String,
        title: String,
        downloaded: Long,
        total: Long,
        speedBps: Long
    ) {
        // Example: 512 of 2048 bytes gives 25; a total of 0 gives 0, which buildNotification shows
        // as an indeterminate bar.
        val percent = if (total > 0L) ((downloaded * 100 / total).toInt()).coerceIn(0, 100) else 0
        val contentText = if (speedBps > 0) {
            "已下载 $percent% · ${DownloadFormatters.formatSpeed(speedBps)}"
        } else {
            "已下载 $percent%"
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager?.notify(
            taskNotificationId(taskId),
            buildNotification(
                title = title,
                content = contentText,
                progress = percent,
                ongoing = percent < 100
            )
        )
    }

    /**
     * All notifications share one content PendingIntent, request code 0, that opens MainActivity.
     * setOnlyAlertOnce keeps repeated progress updates silent.
     */
    private fun buildNotification(
        title: String,
        content: String,
        progress: Int,
        ongoing: Boolean = true
    ): Notification {
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_download)
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(openIntent)
            .setOngoing(ongoing)
            .setOnlyAlertOnce(true)
            .setProgress(100, progress, progress <= 0)
            .build()
    }

    private fun taskNotificationId(taskId: String): Int {
        // Masking to 22 bits yields 0 to 4,194,303 whatever the sign of the hash, so ids fall
        // between 10,000 and 4,204,303, above SERVICE_NOTIFICATION_ID. Example: a hashCode of -1
        // masks to 4,194,303, giving id 4,204,303.
        return NOTIFICATION_ID_BASE + (taskId.hashCode() and 0x3FFFFF)
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; low importance shows progress without sound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(CHANNEL_ID, "下载任务", NotificationManager.IMPORTANCE_LOW).apply {
            description = "显示萌宅社区下载进度"
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        downloader.close()
        // Cancelling the scope stops every launched coroutine, including downloads still waiting
        // for a slot.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs until the channel is closed. Any status other than "downloading" counts as finished for
     * the speed tracker and for traffic, while unknown status strings map to Downloading.
     * lastTrafficReportAt starts at 0, so the first progress always triggers a report.
     */
    private suspend fun collectDownloadProgress(
        progressChannel: Channel<FetchDownloadEngine.Progress>,
        speedTracker: DownloadSpeedTracker,
        taskId: String,
        task: Ref.ObjectRef<DownloadTaskEntity>,
        trafficReporter: DownloadTrafficReporter?,
        lastTrafficReportAt: Ref.LongRef,
    ) {
        for (progress in progressChannel) {
            val isFinished = progress.status != "downloading"
            val displaySpeed = speedTracker.update(progress.downloadedBytes, isFinished)
            val status = when (progress.status) {
                "completed" -> DownloadStatus.Completed
                "cancelled" -> DownloadStatus.Cancelled
                "paused" -> DownloadStatus.Paused
                else -> DownloadStatus.Downloading
            }
            if (progress.concurrencyLabel.isNotBlank()) {
                DownloadUiHints.set(taskId, progress.concurrencyLabel)
            }
            updateNotification(
                taskId = taskId,
                title = task.element.softwareTitle,
                downloaded = progress.downloadedBytes,
                total = progress.totalBytes,
                speedBps = displaySpeed
            )
            val now = System.currentTimeMillis()
            // Traffic is reported at most every 15 seconds while downloading, and always once the state changes
            val shouldReportTraffic =
                trafficReporter != null && (isFinished || now - lastTrafficReportAt.element >= 15_000)
            // The timestamp moves before the database write. Example: reports at 0 s, then at the
            // first update 15 s or more later, plus one when the status changes.
            if (shouldReportTraffic) lastTrafficReportAt.element = now
            repository.updateProgress(taskId, progress.downloadedBytes, status)
            if (shouldReportTraffic) trafficReporter?.reportProgress(
                downloadedBytes = progress.downloadedBytes,
                completed = status == DownloadStatus.Completed,
            )
        }
    }

    private fun cancelDownloadTask(task: DownloadTaskEntity) {
        downloader.cancel(task)
    }

    /**
     * Goes through the same duplicate guard and slot as a direct start.
     */
    private suspend fun resumeDownload(task: DownloadTaskEntity) {
        val taskId = task.id
        runDownloadSafely(taskId)
    }

    private fun stopForegroundAndSelf() {
        if (foregroundStarted) {
            // STOP_FOREGROUND_REMOVE also removes the startup notification, and clearing the flag
            // lets a later start on this instance promote it again.
            stopForeground(STOP_FOREGROUND_REMOVE)
            foregroundStarted = false
        }
        stopSelf()
    }

    /**
     * Stores the engine's ids as soon as the engine reports them, so a later run sees
     * fetchDownloadId above 0 and keeps the local data for resuming.
     */
    private suspend fun updateFetchBinding(
        taskId: String,
        downloadId: Int,
        namespace: String,
        url: String,
        sessionToken: String,
    ) {
        repository.updateFetchBinding(
            id = taskId,
            fetchDownloadId = downloadId,
            fetchNamespace = namespace,
            fetchUrl = url,
            fetchSessionToken = sessionToken
        )
    }

    companion object {
        private const val TAG = "MzDownloadService"
        private const val MAX_ACTIVE_DOWNLOADS = 2
        const val EXTRA_TASK_ID = "task_id"
        private const val ACTION_PAUSE = "com.mz.game.download.PAUSE"
        private const val ACTION_CANCEL = "com.mz.game.download.CANCEL"
        private const val CHANNEL_ID = "mz_downloads"
        private const val SERVICE_NOTIFICATION_ID = 1001
        private const val NOTIFICATION_ID_BASE = 10_000
        /**
         * Shared across service instances in the process and keyed by task id, so it holds at most
         * one waiting signal per task.
         */
        private val cancelRemoveSignals = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()

        private fun completeCancelRemove(taskId: String, removed: Boolean) {
            cancelRemoveSignals.remove(taskId)?.complete(removed)
        }

        /**
         * A failure carries a user-facing message in an IllegalStateException wrapping the
         * original error.
         */
        fun startTask(context: Context, taskId: String): Result<Unit> = startForegroundServiceSafely(
            context,
            Intent(context, DownloadForegroundService::class.java).apply {
                putExtra(EXTRA_TASK_ID, taskId)
            }
        )

        /**
         * With no task id, the service takes the path that resumes all pending and downloading
         * tasks.
         */
        fun resumeAll(context: Context): Result<Unit> = startForegroundServiceSafely(
            context,
            Intent(context, DownloadForegroundService::class.java)
        )

        /**
         * Uses a plain startService because the pause and cancel paths never call startForeground.
         */
        fun pauseTask(context: Context, taskId: String) {
            context.startService(
                Intent(context, DownloadForegroundService::class.java).apply {
                    action = ACTION_PAUSE
                    putExtra(EXTRA_TASK_ID, taskId)
                }
            )
        }

        fun cancelTask(context: Context, taskId: String) {
            context.startService(
                Intent(context, DownloadForegroundService::class.java).apply {
                    action = ACTION_CANCEL
                    putExtra(EXTRA_TASK_ID, taskId)
                }
            )
        }

        suspend fun cancelAndRemove(context: Context, taskId: String): Boolean {
            val signal = CompletableDeferred<Boolean>()
            // A newer call replaces the earlier waiter and cancels its signal, so only the latest
            // caller gets the result.
            cancelRemoveSignals[taskId]?.cancel()
            cancelRemoveSignals[taskId] = signal
            cancelTask(context, taskId)
            val ok = withTimeoutOrNull(10_000) { awaitCancelSignal(signal) }
            // remove with the value drops only this call's own signal, so a waiter registered
            // meanwhile stays in place; a timeout returns false.
            if (ok == null) cancelRemoveSignals.remove(taskId, signal)
            return ok == true
        }

        /**
         * Requests a foreground start from API 26 on; failures come back as a Result instead of
         * being thrown.
         */
        private fun startForegroundServiceSafely(context: Context, intent: Intent): Result<Unit> =
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(context, intent)
                } else {
                    context.startService(intent)
                }
                Result.success(Unit)
            } catch (error: Exception) {
                Log.e(TAG, "unable to start download service", error)
                Result.failure(IllegalStateException(serviceStartErrorMessage(error), error))
            }

        private fun serviceStartErrorMessage(error: Exception): String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                error.javaClass.name == "android.app.ForegroundServiceStartNotAllowedException"
            ) {
                "当前无法后台下载，请保持应用在前台后重试"
            } else {
                "无法启动下载服务，请稍后重试"
            }
    }
}

/**
 * A null reporter makes this a no-op; otherwise it sends the final size as completed.
 */
private suspend fun reportTrafficProgress(
    reporter: DownloadTrafficReporter?,
    actualSize: Long,
) {
    reporter?.reportProgress(downloadedBytes = actualSize, completed = true)
}

/**
 * Suspends until the cancel path completes the signal, or ends with cancellation when a newer
 * cancelAndRemove replaces it.
 */
private suspend fun awaitCancelSignal(signal: CompletableDeferred<Boolean>) = signal.await()
