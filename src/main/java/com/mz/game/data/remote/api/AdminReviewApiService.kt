/*
 * Declares admin moderation endpoints for hot posts, software submissions and software comments as
 * suspend Retrofit calls. The list calls share one paging pattern that defaults to pending items,
 * page 1 and 20 per page. Each detail, update, download or delete call places its id in the {id}
 * path segment.
 */
package com.mz.game.data.remote.api

import com.mz.game.data.remote.dto.ReviewActionResponse
import com.mz.game.data.remote.dto.ReviewCommentListResponse
import com.mz.game.data.remote.dto.ReviewHotPostDetailResponse
import com.mz.game.data.remote.dto.ReviewHotPostListResponse
import com.mz.game.data.remote.dto.ReviewSoftwareDetailResponse
import com.mz.game.data.remote.dto.ReviewSoftwareListResponse
import com.mz.game.data.remote.dto.ReviewSoftwareUpdateRequest
import com.mz.game.data.remote.dto.ReviewStatusUpdateRequest
import com.mz.game.data.remote.dto.SoftwareDownloadPrepareResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface AdminReviewApiService {
    /**
     * Calling listHotPosts() with no arguments sends status=pending, page=1 and limit=20 as query
     * parameters.
     */
    @GET("api/admin/hot-posts")
    suspend fun listHotPosts(
        @Query("status") status: String = "pending",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ReviewHotPostListResponse

    @GET("api/admin/hot-posts/{id}")
    suspend fun getHotPost(
        @Path("id") id: String
    ): ReviewHotPostDetailResponse

    /**
     * The status change is serialized by the Gson converter into the PUT body. The reply is the
     * generic action result, not the refreshed post.
     */
    @PUT("api/admin/hot-posts/{id}")
    suspend fun updateHotPost(
        @Path("id") id: String,
        @Body request: ReviewStatusUpdateRequest
    ): ReviewActionResponse

    @GET("api/admin/software/submissions")
    suspend fun listSoftwareSubmissions(
        @Query("status") status: String = "pending",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ReviewSoftwareListResponse

    @GET("api/admin/software/submissions/{id}")
    suspend fun getSoftwareSubmission(
        @Path("id") id: String
    ): ReviewSoftwareDetailResponse

    /**
     * Unlike the status-only updates, this PUT returns the full submission detail rather than an
     * action result.
     */
    @PUT("api/admin/software/submissions/{id}")
    suspend fun updateSoftwareSubmission(
        @Path("id") id: String,
        @Body request: ReviewSoftwareUpdateRequest
    ): ReviewSoftwareDetailResponse

    /**
     * Uses POST rather than GET and returns a SoftwareDownloadPrepareResponse instead of the file
     * bytes.
     */
    @POST("api/admin/software/submissions/{id}/download")
    suspend fun prepareSoftwareDownload(
        @Path("id") id: String
    ): SoftwareDownloadPrepareResponse

    @GET("api/admin/software/comments")
    suspend fun listComments(
        @Query("status") status: String = "pending",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): ReviewCommentListResponse

    @PUT("api/admin/software/comments/{id}")
    suspend fun updateComment(
        @Path("id") id: String,
        @Body request: ReviewStatusUpdateRequest
    ): ReviewActionResponse

    /**
     * Removes a comment outright, whereas updateComment only sends a status change.
     */
    @DELETE("api/admin/software/comments/{id}")
    suspend fun deleteComment(
        @Path("id") id: String
    ): ReviewActionResponse
}
