/*
 * Wraps the user API service in coroutine calls that return Result values instead of throwing.
 * Each public fetch or toggle runs its request inside runCatchingNetwork and checks the response's
 * success flag. A failed flag becomes an error whose message ends up in a UserException, and HTTP,
 * IO and other exceptions are mapped the same way, while coroutine cancellation is rethrown. The
 * list methods share one paging rule: missing items, total, hasMore or page fields fall back to
 * values derived from the request. Follower and following lists both go through fetchRelationPage
 * and differ only in the API call passed in.
 */
package com.mz.game.data.repository

import com.google.gson.Gson
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.data.remote.api.UserApiService
import com.mz.game.data.remote.dto.ApiErrorResponse
import com.mz.game.data.remote.dto.UserProfileStatsDto
import com.mz.game.data.remote.dto.UserRelationListResponse
import com.mz.game.domain.model.SoftwareDisplayItem
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * 用户仓库
 */
class UserRepository(
    private val api: UserApiService = RetrofitClient.userApi,
    private val gson: Gson = Gson()
) {

    companion object {
        /**
         * Default limit for every paged request when the caller passes none.
         */
        const val PAGE_SIZE = 20
    }

    suspend fun fetchUserProfile(userId: String): Result<UserProfilePage> = runCatchingNetwork {
        val response = api.getUserProfile(userId)
        // All three conditions must hold, so a success response missing user or stats is treated
        // as a failure. In that case error throws, and runCatchingNetwork reports the server's
        // error text or the default message.
        if (response.success && response.user != null && response.stats != null) {
            UserProfilePage(
                user = response.user,
                stats = response.stats,
                isSelf = response.isSelf,
                isFollowing = response.isFollowing
            )
        } else {
            error(response.error ?: "获取用户资料失败")
        }
    }

    /** 通过用户名获取用户资料 */
    suspend fun fetchUserProfileByUsername(username: String): Result<UserProfilePage> = runCatchingNetwork {
        // The username is trimmed before the request, so surrounding whitespace does not change
        // the lookup.
        val response = api.getUserProfileByUsername(username.trim())
        if (response.success && response.user != null && response.stats != null) {
            UserProfilePage(
                user = response.user,
                stats = response.stats,
                isSelf = response.isSelf,
                isFollowing = response.isFollowing
            )
        } else {
            error(response.error ?: "获取用户资料失败")
        }
    }

    suspend fun fetchUserSoftware(userId: String, page: Int = 1, limit: Int = PAGE_SIZE): Result<SoftwareListPage> =
        runCatchingNetwork {
            val response = api.getUserSoftware(userId, page, limit)
            // error throws IllegalStateException, which the generic branch of runCatchingNetwork
            // turns into a UserException carrying this message.
            if (!response.success) error(response.error ?: "获取用户应用失败")
            val items = response.items ?: emptyList()
            val total = response.total ?: items.size
            // The server's total is kept as is, even when publiclyListed narrows the mapped list.
            // For the hasMore fallback, page 2 with limit 20 and total 45 gives 40 < 45, so true;
            // page 3 gives 60 < 45, so false.
            SoftwareListPage(
                items = SoftwareDisplayItem.publiclyListed(items.map(SoftwareDisplayItem::fromListItem)),
                total = total,
                hasMore = response.hasMore ?: ((page * limit) < total),
                page = response.page ?: page,
                totalPages = response.totalPages ?: 1
            )
        }

    suspend fun fetchUserComments(userId: String, page: Int = 1, limit: Int = PAGE_SIZE): Result<UserCommentsPage> =
        runCatchingNetwork {
            val response = api.getUserComments(userId, page, limit)
            if (!response.success) error(response.error ?: "获取用户评论失败")
            val items = response.items ?: emptyList()
            val total = response.total ?: items.size
            UserCommentsPage(
                items = items,
                total = total,
                hasMore = response.hasMore ?: ((page * limit) < total),
                page = response.page ?: page
            )
        }

    /**
     * Follower and following lists differ only in the loader lambda handed to fetchRelationPage.
     */
    suspend fun fetchFollowers(userId: String, page: Int = 1, limit: Int = PAGE_SIZE): Result<UserRelationPage> =
        fetchRelationPage(userId, page, limit) { id, p, l -> api.getUserFollowers(id, p, l) }

    suspend fun fetchFollowing(userId: String, page: Int = 1, limit: Int = PAGE_SIZE): Result<UserRelationPage> =
        fetchRelationPage(userId, page, limit) { id, p, l -> api.getUserFollowing(id, p, l) }

    suspend fun toggleFollow(userId: String): Result<Pair<Boolean, UserProfileStatsDto?>> = runCatchingNetwork {
        val response = api.toggleFollow(userId)
        if (!response.success) {
            // The error field is preferred over message when both are present.
            error(response.error ?: response.message ?: "操作失败")
        }
        // Returns the new follow state with the stats the server sent, which may be null.
        response.isFollowing to response.stats
    }

    private suspend fun fetchRelationPage(
        userId: String,
        page: Int,
        limit: Int,
        loader: suspend (String, Int, Int) -> UserRelationListResponse
    ): Result<UserRelationPage> = runCatchingNetwork {
        val response = loader(userId, page, limit)
        if (!response.success) error(response.error ?: "获取列表失败")
        val items = response.items ?: emptyList()
        val total = response.total ?: items.size
        UserRelationPage(
            items = items,
            total = total,
            hasMore = response.hasMore ?: ((page * limit) < total),
            page = response.page ?: page
        )
    }

    private fun parseHttpError(exception: HttpException): UserException {
        // The error body is read as a string here and is only parsed if it is not blank.
        val errorText = exception.response()?.errorBody()?.string()
        if (!errorText.isNullOrBlank()) {
            // Malformed JSON yields null rather than throwing, so the status-code message is used
            // instead.
            runCatching {
                gson.fromJson(errorText, ApiErrorResponse::class.java)
            }.getOrNull()?.let { body ->
                val message = body.error?.takeIf { it.isNotBlank() } ?: body.message?.takeIf { it.isNotBlank() }
                if (message != null) return UserException(message)
            }
        }
        // For example, a 404 with no usable body yields 请求失败（404）.
        return UserException("请求失败（${exception.code()}）")
    }

    /**
     * Declared inline so the suspending API calls inside each block run in the caller's coroutine.
     */
    private inline fun <T> runCatchingNetwork(block: () -> T): Result<T> = try {
        Result.success(block())
    } catch (exception: CancellationException) {
        // This branch comes before the generic Exception branch, which would otherwise turn
        // cancellation into a failed Result.
        throw exception
    } catch (exception: HttpException) {
        Result.failure(parseHttpError(exception))
    } catch (_: IOException) {
        // Any IO failure, such as a dropped connection, gets this fixed message instead of the
        // exception's own text.
        Result.failure(UserException("网络连接失败，请检查网络后重试。"))
    } catch (exception: Exception) {
        Result.failure(UserException(exception.message ?: "操作失败"))
    }
}
