package com.mz.game.data.repository

import com.mz.game.data.remote.api.SoftwareApiService
import com.mz.game.data.remote.dto.CreateSoftwareSubmissionRequest
import com.mz.game.domain.model.MySoftwareSubmission
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class SoftwareRepository(
    private val api: SoftwareApiService
) {

    suspend fun fetchCompletedFiles(
        query: String?,
        platform: String?,
        limit: Int,
        offset: Int
    ): Result<UserFilesPage> = try {
        // Blank input becomes null, so Retrofit leaves the filter out of the request.
        val trimmedKeyword = query?.trim()?.takeIf { it.isNotBlank() }
        val normalizedPlatform = platform?.trim()?.takeIf { it.isNotBlank() }
        val response = api.getMyFiles(
            status = "completed",
            keyword = trimmedKeyword,
            platform = normalizedPlatform,
            limit = limit,
            offset = offset
        )
        // A false success flag is thrown so the catch below turns it into a failure carrying the
        // server's error text.
        if (!response.success) {
            throw IllegalStateException(response.error ?: "获取文件列表失败")
        }
        Result.success(
            UserFilesPage(
                files = response.files.orEmpty(),
                total = response.total ?: response.files.orEmpty().size,
                hasMore = response.hasMore ?: false
            )
        )
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (ex: HttpException) {
        Result.failure(parseHttpError(ex))
    } catch (ex: IOException) {
        Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
    } catch (ex: Exception) {
        Result.failure(SoftwareException(ex.message ?: "操作失败"))
    }

    suspend fun submitSoftware(request: CreateSoftwareSubmissionRequest): Result<String> = try {
        val response = api.createSubmission(request)
        if (!response.success) {
            throw IllegalStateException(response.error ?: "提交失败")
        }
        Result.success(response.message ?: "已提交审核")
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (ex: HttpException) {
        Result.failure(parseHttpError(ex))
    } catch (ex: IOException) {
        Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
    } catch (ex: Exception) {
        Result.failure(SoftwareException(ex.message ?: "操作失败"))
    }

    suspend fun fetchMySubmissions(limit: Int = 20, offset: Int = 0): Result<MySubmissionsPage> = try {
        val response = api.getMySubmissions(limit = limit, offset = offset)
        if (!response.success) {
            throw IllegalStateException(response.error ?: "获取我的上传失败")
        }
        val items = response.items.orEmpty().map { MySoftwareSubmission.fromDetail(it) }
        val total = response.total ?: items.size
        // With no server flag, hasMore is derived from the total, e.g. offset 20 with 15 items and
        // a total of 35 gives 35 < 35, so false.
        val hasMore = response.hasMore ?: (offset + items.size < total)
        Result.success(
            MySubmissionsPage(
                items = items,
                total = total,
                hasMore = hasMore
            )
        )
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (ex: HttpException) {
        Result.failure(parseHttpError(ex))
    } catch (ex: IOException) {
        Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
    } catch (ex: Exception) {
        Result.failure(SoftwareException(ex.message ?: "操作失败"))
    }

    companion object {
        // Prefers the server's flag, then the total count, then whether a full page came back.
        private fun resolveHasMore(
            explicit: Boolean?,
            offset: Int,
            itemCount: Int,
            total: Int?,
            limit: Int
        ): Boolean {
            if (explicit != null) {
                return explicit
            }
            if (total != null) {
                return offset + itemCount < total
            }
            return itemCount >= limit
        }
    }

}
