/*
 * Wraps the local download-task table and the remote download APIs: it asks the server for a ready
 * download (a regular software item or a hot-post file), checks the returned direct URL, and turns
 * it into a persisted task. prepareDownload and prepareHotFileDownload run a retry loop around a
 * single-attempt helper, which sends each failure back either as the raw 429/503 HttpException or
 * as an IllegalStateException carrying a cleaned-up message. After creation, tasks are changed
 * only through downloadDao, and every write stamps updatedAt with the current time.
 * refreshTaskDownloadUrl reuses the same prepare path to renew a task's URL, and
 * shouldRefreshDownloadUrl decides when that is needed.
 */
package com.mz.game.data.repository

import com.mz.game.data.local.dao.DownloadDao
import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.dto.ApiErrorResponse
import com.mz.game.data.remote.dto.DownloadTrafficReportRequest
import com.mz.game.data.remote.dto.MemberDownloadRouteDto
import com.mz.game.data.remote.dto.SoftwareDownloadPrepareRequest
import com.mz.game.data.remote.dto.SoftwareDownloadPrepareResponse
import com.mz.game.domain.model.DownloadStatus
import com.mz.game.download.DownloadMirror
import com.mz.game.download.DownloadMirrorCodec
import com.mz.game.download.DownloadPathIds
import com.mz.game.download.DownloadPresignPolicy
import com.mz.game.download.DownloadUrlRules
import com.mz.game.download.DownloadUserMessages
import com.mz.game.download.MemberAcceleratedDownloadPolicy
import com.mz.game.download.parsePrepareRateLimitInfo
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import retrofit2.HttpException

class DownloadRepository(
    private val downloadDao: DownloadDao,
) {
    fun observeTasks(): Flow<List<DownloadTaskEntity>> = downloadDao.observeAll()

    suspend fun getTask(id: String) = downloadDao.getById(id)

    suspend fun getLatestBySoftwareId(softwareId: String) = downloadDao.getLatestBySoftwareId(softwareId)

    suspend fun getActiveTasks(): List<DownloadTaskEntity> = downloadDao.getActiveTasks()

    /**
     * Ends an accelerated session on the server. A blank id or token makes this a no-op, and any
     * failure of the report is swallowed.
     */
    suspend fun releaseAcceleratedSession(sessionId: String, sessionToken: String) {
        if (sessionId.isBlank() || sessionToken.isBlank()) return
        runCatching {
            // A zero-byte report with cancelled = true ends the session without adding traffic.
            RetrofitClient.downloadApi.reportTraffic(
                DownloadTrafficReportRequest(
                    sessionId = sessionId,
                    sessionToken = sessionToken,
                    bytesDelta = 0L,
                    cancelled = true,
                ),
            )
        }
    }

    /**
     * The blocking decision is made by MemberAcceleratedDownloadPolicy from the selected path, the
     * software id and all active tasks. error() throws IllegalStateException, which the prepare
     * helpers catch and turn into a sanitized failure message.
     */
    private suspend fun assertNoOtherAcceleratedTask(softwareId: String, selectedPath: String) {
        if (MemberAcceleratedDownloadPolicy.shouldBlockSecondTask(selectedPath, softwareId, downloadDao.getActiveTasks())) {
            error("同时只能加速下载 1 个任务，请先完成或取消当前下载")
        }
    }

    /**
     * A response with success = false becomes a failure carrying the server error or a default
     * text. A null routes list becomes an empty list, so a successful result is never null.
     */
    suspend fun fetchMemberDownloadRoutes(): Result<List<MemberDownloadRouteDto>> = try {
        val response = RetrofitClient.softwareApi.getMemberDownloadRoutes()
        if (!response.success) {
            error(response.error ?: "加载会员线路失败")
        }
        Result.success(response.routes ?: emptyList())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /** 申请热帖文件下载，遇限流时按 HTTP 退避重试（首请求 +3 次重试） */
    suspend fun prepareHotFileDownload(
        fileId: String,
        path: String = "standard",
    ): Result<SoftwareDownloadPrepareResponse> {
        var lastFailure: Throwable? = null
        // The loop tries at most PREPARE_MAX_ATTEMPTS (4) times, and attempt 3 always returns, so
        // the last failure is handed back as-is. It retries only when parsePrepareRateLimitInfo
        // recognises the failure.
        repeat(PREPARE_MAX_ATTEMPTS) { attempt ->
            val result = prepareHotFileDownloadOnce(fileId, path)
            if (result.isSuccess) return result
            val failure = result.exceptionOrNull() ?: return result
            lastFailure = failure
            val rateLimit = parsePrepareRateLimitInfo(failure)
            if (rateLimit == null || attempt >= 3) return result
            // The wait is the server hint clamped to 1..30 seconds plus 400 ms per prior attempt.
            // For example, retryAfterSec = 10 on attempt 1 gives 10 000 + 400 = 10 400 ms, and
            // retryAfterSec = 0 on attempt 2 gives 1 000 + 800 = 1 800 ms.
            val waitMs = rateLimit.retryAfterSec.coerceIn(1, 30) * 1000L + attempt * 400L
            delay(waitMs)
        }
        return Result.failure(lastFailure ?: IllegalStateException("下载失败，未收到具体错误信息，请重新尝试"))
    }

    private suspend fun prepareHotFileDownloadOnce(
        fileId: String,
        selectedPath: String,
    ): Result<SoftwareDownloadPrepareResponse> {
        // selectedPath is what the user picked. It is sent in the request together with the
        // prepare path that DownloadPathIds derives from it.
        val preparePath = DownloadPathIds.resolvePreparePath(selectedPath)
        return try {
            // Hot files are tracked under a synthetic software id (for example "hotfile:42"), so
            // they share the one-accelerated-task check with regular software.
            assertNoOtherAcceleratedTask(hotFileSoftwareId(fileId), selectedPath)
            val response = RetrofitClient.hotPostApi.prepareHotFileDownload(
                fileId = fileId,
                request = SoftwareDownloadPrepareRequest(preparePath, selectedPath),
            )
            // The server must report both success and ready. An error text is preferred over a
            // message, and a default is used when both are null.
            if (!response.success || !response.ready) {
                error(response.error ?: response.message ?: "下载暂不可用")
            }
            // The URL is checked in order: it must not be blank, must not be a proxy URL, and must
            // pass the runnable-URL rule for this hot-file id. Each check has its own message.
            val url = resolveDirectDownloadUrl(response)
            if (url.isBlank()) error("下载直链不可用，请稍后重试")
            if (DownloadUrlRules.isProxyDownloadUrl(url)) error("服务器未返回直链，请联系管理员")
            if (!DownloadUrlRules.isRunnableDownloadUrl(url, hotFileSoftwareId(fileId))) error("下载直链格式无效，请稍后重试")
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A 429 or 503 HttpException is returned unchanged, so the retry loop's
            // parsePrepareRateLimitInfo receives the original exception with its status code and
            // response.
            if (e is HttpException && e.code() in RETRYABLE_HTTP_CODES) {
                return Result.failure(e)
            }
            // Any other HTTP error takes its text from the error body. Any non-HTTP error,
            // including the checks above, has its message passed through
            // DownloadUserMessages.sanitize with a fallback.
            val message = when (e) {
                is HttpException -> parsePrepareHttpError(e)
                else -> DownloadUserMessages.sanitize(e.message, "下载暂不可用，请重新尝试")
            }
            Result.failure(IllegalStateException(message))
        }
    }

    /**
     * Builds the software id under which hot-file tasks are stored and checked, e.g. "hotfile:42"
     * for fileId "42".
     */
    private fun hotFileSoftwareId(fileId: String) = "hotfile:$fileId"

    /**
     * Plain lookup with no retry and no accelerated-task check. The URL is trimmed, must not be
     * blank and must pass the runnable-URL rule for the hot-file id, and every failure is returned
     * as-is.
     */
    suspend fun fetchHotFileDirectUrl(fileId: String): Result<String> = try {
        val response = RetrofitClient.hotPostApi.getHotFileDownloadUrl(fileId)
        if (!response.success) error(response.error ?: "无法获取下载链接")
        val url = response.downloadUrl?.trim().orEmpty()
        if (url.isBlank()) error("下载链接不可用")
        if (!DownloadUrlRules.isRunnableDownloadUrl(url, hotFileSoftwareId(fileId))) error("下载直链格式无效")
        Result.success(url)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /**
     * Same retry loop as prepareHotFileDownload, with the same 4-attempt limit and back-off
     * formula, but it runs the software prepare call.
     */
    suspend fun prepareDownload(
        softwareId: String,
        path: String = "standard",
    ): Result<SoftwareDownloadPrepareResponse> {
        var lastFailure: Throwable? = null
        repeat(PREPARE_MAX_ATTEMPTS) { attempt ->
            val result = prepareDownloadOnce(softwareId, path)
            if (result.isSuccess) return result
            val failure = result.exceptionOrNull() ?: return result
            lastFailure = failure
            val rateLimit = parsePrepareRateLimitInfo(failure)
            if (rateLimit == null || attempt >= 3) return result
            val waitMs = rateLimit.retryAfterSec.coerceIn(1, 30) * 1000L + attempt * 400L
            delay(waitMs)
        }
        return Result.failure(lastFailure ?: IllegalStateException("下载失败，未收到具体错误信息，请重新尝试"))
    }

    /**
     * Mirrors prepareHotFileDownloadOnce but calls the software API, and it checks the URL with
     * the runnable-URL rule without an id.
     */
    private suspend fun prepareDownloadOnce(
        softwareId: String,
        selectedPath: String,
    ): Result<SoftwareDownloadPrepareResponse> {
        val preparePath = DownloadPathIds.resolvePreparePath(selectedPath)
        return try {
            assertNoOtherAcceleratedTask(softwareId, selectedPath)
            val response = RetrofitClient.softwareApi.prepareSoftwareDownload(
                id = softwareId,
                request = SoftwareDownloadPrepareRequest(preparePath, selectedPath),
            )
            if (!response.success || !response.ready) {
                error(response.error ?: response.message ?: "下载暂不可用")
            }
            val url = resolveDirectDownloadUrl(response)
            if (url.isBlank()) error("下载直链不可用，请稍后重试")
            if (DownloadUrlRules.isProxyDownloadUrl(url)) error("服务器未返回直链，请联系管理员")
            if (!DownloadUrlRules.isRunnableDownloadUrl(url)) error("下载直链格式无效，请稍后重试")
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (e is HttpException && e.code() in RETRYABLE_HTTP_CODES) {
                return Result.failure(e)
            }
            val message = when (e) {
                is HttpException -> parsePrepareHttpError(e)
                else -> DownloadUserMessages.sanitize(e.message, "下载暂不可用，请重新尝试")
            }
            Result.failure(IllegalStateException(message))
        }
    }

    /**
     * Reads the HTTP error body once and parses it as ApiErrorResponse, using a non-blank error
     * field, then a non-blank message field. If the body is empty, fails to parse or has neither
     * field, the exception's status message is used instead. Both paths go through sanitize with
     * the same fallback text.
     */
    private fun parsePrepareHttpError(exception: HttpException): String {
        val rawBody = exception.response()?.errorBody()?.string()
        if (!rawBody.isNullOrBlank()) {
            // The return inside the inline let exits parsePrepareHttpError itself, so a found body
            // message skips the fallback below.
            runCatching { RetrofitClient.gson.fromJson(rawBody, ApiErrorResponse::class.java) }
                .getOrNull()
                ?.let { parsed ->
                    (parsed.error?.takeIf { it.isNotBlank() } ?: parsed.message?.takeIf { it.isNotBlank() })
                        ?.let { return DownloadUserMessages.sanitize(it, "下载失败，未收到具体错误信息，请重新尝试") }
                }
        }
        return DownloadUserMessages.sanitize(exception.message(), "下载失败，未收到具体错误信息，请重新尝试")
    }

    companion object {
        /**
         * Only these status codes skip message conversion and stay eligible for the rate-limit
         * retry.
         */
        private val RETRYABLE_HTTP_CODES = setOf(429, 503)
        private const val PREPARE_MAX_ATTEMPTS = 4
    }

    /**
     * The direct URL wins. downloadUrl is used only when directUrl is null or blank after
     * trimming, and the result is empty when both are missing.
     */
    private fun resolveDirectDownloadUrl(prepare: SoftwareDownloadPrepareResponse): String =
        prepare.directUrl?.trim().orEmpty().ifBlank {
            prepare.downloadUrl?.trim().orEmpty()
        }

    /**
     * Builds a Pending task from a URL the caller already has. No server hash or thread count is
     * available, so resolveTaskThreadCount gets an empty hash and null. The new random UUID makes
     * upsert insert a new row.
     */
    suspend fun createTaskFromDirectUrl(
        softwareId: String,
        title: String,
        iconUrl: String?,
        downloadUrl: String,
        fileName: String,
        fileSize: Long,
        localPath: String,
        downloadPath: String = "standard",
    ): DownloadTaskEntity {
        val now = System.currentTimeMillis()
        val task = DownloadTaskEntity(
            id = UUID.randomUUID().toString(),
            softwareId = softwareId,
            softwareTitle = title,
            iconUrl = iconUrl,
            fileName = fileName,
            localPath = localPath,
            downloadUrl = downloadUrl,
            "",
            fileSize = fileSize,
            fileHash = "",
            0L,
            status = DownloadStatus.Pending.storageValue,
            threadCount = DownloadPathIds.resolveTaskThreadCount(downloadPath, "", null),
            errorMessage = "",
            createdAt = now,
            updatedAt = now,
            downloadPath = downloadPath,
        )
        downloadDao.upsert(task)
        return task
    }

    /**
     * Nullable server fields become empty strings or 0L. Mirrors are decoded from the response and
     * re-encoded as JSON for storage, and the thread count uses the server hash and count together
     * with the chosen path.
     */
    suspend fun createTaskFromPrepare(
        softwareId: String,
        title: String,
        iconUrl: String?,
        prepare: SoftwareDownloadPrepareResponse,
        localPath: String,
        downloadPath: String,
    ): DownloadTaskEntity {
        val directUrl = resolveDirectDownloadUrl(prepare)
        val mirrors = DownloadMirrorCodec.fromPrepare(prepare.mirrors)
        val now = System.currentTimeMillis()
        val task = DownloadTaskEntity(
            id = UUID.randomUUID().toString(),
            softwareId = softwareId,
            softwareTitle = title,
            iconUrl = iconUrl,
            fileName = prepare.fileName.orEmpty(),
            localPath = localPath,
            downloadUrl = directUrl,
            "",
            fileSize = prepare.fileSize ?: 0L,
            fileHash = prepare.fileHash.orEmpty(),
            0L,
            status = DownloadStatus.Pending.storageValue,
            threadCount = DownloadPathIds.resolveTaskThreadCount(downloadPath, prepare.fileHash.orEmpty(), prepare.threadCount),
            errorMessage = "",
            createdAt = now,
            updatedAt = now,
            downloadPath = downloadPath,
            sessionId = prepare.sessionId.orEmpty(),
            sessionToken = prepare.sessionToken.orEmpty(),
            mirrorsJson = DownloadMirrorCodec.encode(mirrors),
            speedLimitBps = prepare.speedLimitBps ?: 0L,
        )
        downloadDao.upsert(task)
        return task
    }

    /**
     * Writes the whole entity back with a fresh updatedAt. Fields are taken from the passed copy,
     * so a stale copy replaces newer stored values.
     */
    suspend fun updateTask(task: DownloadTaskEntity) {
        downloadDao.upsert(task.copy(updatedAt = System.currentTimeMillis()))
    }

    /**
     * Progress, status and error are written together in one DAO call. The default empty error
     * clears any earlier error text.
     */
    suspend fun updateProgress(
        id: String,
        downloadedBytes: Long,
        status: DownloadStatus,
        errorMessage: String = "",
    ) {
        val now = System.currentTimeMillis()
        downloadDao.updateProgress(
            id = id,
            downloadedBytes = downloadedBytes,
            status = status.storageValue,
            errorMessage = errorMessage,
            updatedAt = now,
        )
    }

    suspend fun updateStatus(id: String, status: DownloadStatus) {
        downloadDao.updateStatus(id, status.storageValue, System.currentTimeMillis())
    }

    /**
     * Stores the binding between a task and a fetch download id and namespace. URL and session
     * token default to empty strings when not given.
     */
    suspend fun updateFetchBinding(
        id: String,
        fetchDownloadId: Int,
        fetchNamespace: String,
        fetchUrl: String = "",
        fetchSessionToken: String = "",
    ) {
        downloadDao.updateFetchBinding(
            id = id,
            fetchDownloadId = fetchDownloadId,
            fetchNamespace = fetchNamespace,
            fetchUrl = fetchUrl,
            fetchSessionToken = fetchSessionToken,
            updatedAt = System.currentTimeMillis(),
        )
    }

    /** 重新向后端申请直链 */
    suspend fun refreshTaskDownloadUrl(task: DownloadTaskEntity): DownloadTaskEntity {
        // Source is chosen in order: a hot-post id goes to the hot-file prepare, an
        // external-resource id returns through its own refresher, and anything else goes to the
        // software prepare. Each prepare call runs the full retry loop and the accelerated-task
        // check again.
        val hotFileId = DownloadUrlRules.hotPostFileId(task.softwareId)
        val prepareResult = when {
            hotFileId != null -> prepareHotFileDownload(hotFileId, task.downloadPath)
            DownloadUrlRules.isExternalResourceSoftwareId(task.softwareId) ->
                return refreshExternalTaskDownloadUrl(task)
            else -> prepareDownload(task.softwareId, task.downloadPath)
        }
        // Any prepare failure or blank URL returns the task unchanged and writes nothing, so
        // callers cannot tell a failed refresh from an unneeded one.
        val prepare = prepareResult.getOrNull() ?: return task
        val directUrl = resolveDirectDownloadUrl(prepare)
        if (directUrl.isBlank()) return task
        return mergePrepareRefresh(task, prepare, directUrl, DownloadMirrorCodec.fromPrepare(prepare.mirrors))
            .also { downloadDao.upsert(it) }
    }

    /**
     * Server values that are null or blank never overwrite stored ones. threadCount is recomputed
     * from the merged hash, downloadPath is kept, and the last error is cleared.
     */
    private fun mergePrepareRefresh(
        task: DownloadTaskEntity,
        prepare: SoftwareDownloadPrepareResponse,
        directUrl: String,
        mirrors: List<DownloadMirror>,
    ): DownloadTaskEntity = task.copy(
        downloadUrl = directUrl,
        fileSize = prepare.fileSize ?: task.fileSize,
        fileHash = prepare.fileHash?.takeIf { it.isNotBlank() } ?: task.fileHash,
        threadCount = DownloadPathIds.resolveTaskThreadCount(task.downloadPath, prepare.fileHash?.takeIf { it.isNotBlank() } ?: task.fileHash, prepare.threadCount),
        errorMessage = "",
        updatedAt = System.currentTimeMillis(),
        sessionId = prepare.sessionId?.takeIf { it.isNotBlank() } ?: task.sessionId,
        sessionToken = prepare.sessionToken?.takeIf { it.isNotBlank() } ?: task.sessionToken,
        mirrorsJson = DownloadMirrorCodec.encode(mirrors).ifBlank { task.mirrorsJson },
        speedLimitBps = prepare.speedLimitBps ?: task.speedLimitBps,
        downloadUrlUpdatedAt = System.currentTimeMillis(),
    )

    /**
     * A new ExternalResourceRepository is built on each call. The task is returned unchanged if
     * the hub id or resource id cannot be parsed, or if prepare fails.
     */
    private suspend fun refreshExternalTaskDownloadUrl(task: DownloadTaskEntity): DownloadTaskEntity {
        val hubId = DownloadUrlRules.parseExternalHubId(task.softwareId) ?: return task
        val resourceId = DownloadUrlRules.parseExternalResourceId(task.softwareId) ?: return task
        val prepare = ExternalResourceRepository()
            .prepareDownload(hubId, resourceId, task.fileSize)
            .getOrNull()
            ?: return task
        // A blank file name or a size of 0 or less keeps the stored value, while downloadUrl is
        // always replaced. Session fields, mirrors and thread count are left as they are.
        return task.copy(
            fileName = prepare.fileName.ifBlank { task.fileName },
            downloadUrl = prepare.downloadUrl,
            fileSize = prepare.fileSizeBytes.takeIf { it > 0L } ?: task.fileSize,
            errorMessage = "",
            updatedAt = System.currentTimeMillis(),
            downloadUrlUpdatedAt = System.currentTimeMillis(),
        ).also { downloadDao.upsert(it) }
    }

    /**
     * Only presigned URLs can expire here; any other URL returns false. A task that was never
     * refreshed has downloadUrlUpdatedAt 0, so its createdAt is used as the time the URL was
     * issued. Whether that URL is stale is decided by DownloadPresignPolicy.
     */
    fun shouldRefreshDownloadUrl(task: DownloadTaskEntity, nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (!DownloadUrlRules.isPresignedDownloadUrl(task.downloadUrl)) return false
        val refreshedAt = task.downloadUrlUpdatedAt.takeIf { it > 0L } ?: task.createdAt
        return DownloadPresignPolicy.shouldRefreshPresignedUrl(task.downloadUrl, refreshedAt, nowMillis)
    }

    /**
     * Removes only the database row; nothing here touches the file at localPath or any server
     * session.
     */
    suspend fun deleteTask(id: String) {
        downloadDao.deleteById(id)
    }
}
