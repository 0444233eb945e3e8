/*
 * Wraps the external resource hub API in suspend calls that each return a Result instead of
 * throwing. Every call runs inside runCatchingNetwork, where error() failures, HTTP errors and IO
 * errors all become SoftwareException failures with a user-facing message. A successful login
 * stores a token in ExternalHubSessionStore. The list, detail, review and download calls check for
 * that session and send its token as a bearer header. Loading the catalog also refreshes
 * ExternalHubRefererStore from the merged hub list.
 */
package com.mz.game.data.repository

import com.google.gson.Gson
import com.mz.game.data.auth.ExternalHubSessionStore
import com.mz.game.data.remote.ExternalHubRefererStore
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.ExternalResourceApiService
import com.mz.game.data.remote.dto.ApiErrorResponse
import com.mz.game.data.remote.dto.ExternalHubCatalog
import com.mz.game.data.remote.dto.ExternalHubDto
import com.mz.game.data.remote.dto.ExternalHubLoginRequest
import com.mz.game.domain.model.ExternalResourceDisplayItem
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

class ExternalResourceRepository(
    private val api: ExternalResourceApiService = RetrofitClient.externalResourceApi,
    private val gson: Gson = RetrofitClient.gson,
) {

    suspend fun fetchHubCatalog(): Result<List<ExternalHubDto>> = runCatchingNetwork {
        val response = api.getHubs()
        // A false success flag throws through error(), and the generic Exception branch in
        // runCatchingNetwork turns that into a failure carrying the server's error text or the
        // fallback.
        if (!response.success) error(response.error ?: "加载资源库目录失败")
        val hubs = ExternalHubCatalog.merge(response.hubs ?: emptyList())
        // The referer store is updated only after a successful response and merge, so a failed
        // load leaves it untouched.
        ExternalHubRefererStore.updateFromHubs(hubs)
        hubs
    }

    suspend fun loginHub(hubId: String, userName: String, password: String): Result<Unit> =
        runCatchingNetwork {
            // This hub id is rejected before any network request is made.
            if (hubId == "lugu") {
                error("麓谷社区已改为炼妖壶教程，请在工作资料夹内使用官方 App")
            }
            val response = api.loginHub(
                hubId,
                ExternalHubLoginRequest(
                    userName = userName.trim(),
                    password = password,
                    installationId = ExternalHubSessionStore.installationId(hubId),
                ),
            )
            // A success response without a usable token is treated as a failure, so no session is
            // saved for it.
            if (!response.success || response.token.isNullOrBlank()) {
                error(response.error ?: "登录失败")
            }
            // Values returned by the server are preferred; otherwise the trimmed input name and
            // the locally stored installation id are kept.
            ExternalHubSessionStore.saveSession(
                hubId = hubId,
                token = response.token,
                userName = response.user?.userName ?: userName.trim(),
                nickname = response.user?.nickname,
                installationId = response.installationId ?: ExternalHubSessionStore.installationId(hubId),
            )
        }

    suspend fun fetchResourceList(
        hubId: String,
        sort: String,
        page: Int,
        size: Int = PAGE_SIZE,
        keyword: String? = null,
    ): Result<ExternalResourceListPage> = runCatchingNetwork {
        // Fails early with a login prompt when the hub has no stored session, so the auth header
        // is only built after that check passes.
        requireHubSession(hubId)
        val response = api.listResources(
            hubId = hubId,
            authorization = hubAuthHeader(hubId),
            page = page,
            size = size,
            sort = sort,
            keyword = keyword?.trim()?.takeIf { it.isNotBlank() },
            platform = "android",
        )
        if (!response.success) error(response.error ?: "加载列表失败")
        val items = (response.list ?: emptyList()).map {
            ExternalResourceDisplayItem.fromListItem(hubId, it)
        }
        ExternalResourceListPage(
            items = items,
            total = response.total,
            hasMore = page * size < response.total,
            page = page,
        )
    }

    suspend fun fetchResourceDetail(hubId: String, id: String): Result<ExternalResourceDisplayItem> =
        runCatchingNetwork {
            requireHubSession(hubId)
            val response = api.getResourceDetail(hubId, hubAuthHeader(hubId), id)
            val resource = response.resource
            // A success response that lacks a resource body is also a failure.
            if (!response.success || resource == null) error(response.error ?: "加载详情失败")
            ExternalResourceDisplayItem.fromDetail(hubId, resource)
        }

    suspend fun fetchResourceReviews(
        hubId: String,
        resourceId: String,
        page: Int,
        size: Int = PAGE_SIZE,
    ): Result<ExternalResourceReviewsPage> = runCatchingNetwork {
        requireHubSession(hubId)
        val response = api.getResourceReviews(
            hubId = hubId,
            authorization = hubAuthHeader(hubId),
            id = resourceId,
            page = page,
            size = size,
        )
        if (!response.success) error(response.error ?: "加载评论失败")
        ExternalResourceReviewsPage(
            reviews = response.list ?: emptyList(),
            total = response.total,
            hasMore = page * size < response.total,
            page = page,
        )
    }

    suspend fun prepareDownload(
        hubId: String,
        resourceId: String,
        fileSizeBytes: Long,
    ): Result<ExternalResourceDownloadPrepare> = runCatchingNetwork {
        requireHubSession(hubId)
        val response = api.getDownloadUrl(hubId, hubAuthHeader(hubId), resourceId)
        if (!response.success || response.downloadUrl.isNullOrBlank()) {
            error(response.error ?: "获取下载链接失败")
        }
        ExternalResourceDownloadPrepare(
            downloadUrl = response.downloadUrl,
            fileName = response.fileName?.takeIf { it.isNotBlank() } ?: "download.apk",
            fileSizeBytes = fileSizeBytes,
        )
    }

    private fun requireHubSession(hubId: String) {
        if (!ExternalHubSessionStore.hasSession(hubId)) {
            error("请先登录对应资源库账号")
        }
    }

    private fun hubAuthHeader(hubId: String): String =
        "Bearer ${ExternalHubSessionStore.getToken(hubId).orEmpty()}"

    private fun parseHttpError(exception: HttpException): SoftwareException {
        val raw = exception.response()?.errorBody()?.string()
        if (!raw.isNullOrBlank()) {
            // A body that does not parse as ApiErrorResponse yields null here and falls through to
            // the status-code message.
            runCatching { gson.fromJson(raw, ApiErrorResponse::class.java) }
                .getOrNull()
                ?.let { apiError ->
                    val message = apiError.error?.takeIf { it.isNotBlank() }
                        ?: apiError.message?.takeIf { it.isNotBlank() }
                    if (!message.isNullOrBlank()) {
                        return SoftwareException(message, apiError.code)
                    }
                }
        }
        // Used when the body is empty, unparseable or carries no message, so only the HTTP status
        // code is shown.
        return SoftwareException("请求失败（${exception.code()}）")
    }

    // Maps network and server failures to user-facing SoftwareException results; cancellation propagates.
    private inline fun <T> runCatchingNetwork(block: () -> T): Result<T> {
        return try {
            Result.success(block())
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working; the generic Exception branch below
            // would otherwise turn it into an ordinary failure result.
            throw e
        } catch (e: HttpException) {
            Result.failure(parseHttpError(e))
        } catch (e: IOException) {
            // IO failures get a fixed connectivity message, and the exception's own text is
            // dropped.
            Result.failure(SoftwareException("网络连接失败，请检查网络后重试。"))
        } catch (e: Exception) {
            Result.failure(SoftwareException(e.message ?: "操作失败"))
        }
    }

    companion object {
        /**
         * Default page size for list and review requests.
         */
        const val PAGE_SIZE = 20
    }
}
