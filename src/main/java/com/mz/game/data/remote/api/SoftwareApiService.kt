/*
 * Declares the Retrofit suspend endpoints for software: home sections, search lists, categories,
 * detail, comments and replies, ratings, favourites, the user's own submissions and files, image
 * upload and download preparation. Each method is one HTTP call whose path is relative to the
 * Retrofit base URL. Nullable query parameters left null are left out of the request, while
 * non-null defaults such as limit 20 are always sent. Calls must run inside a coroutine, and a
 * non-2xx response throws HttpException instead of returning the response type.
 */
package com.mz.game.data.remote.api

import com.mz.game.data.remote.dto.CommentDeleteResponse
import com.mz.game.data.remote.dto.CommentLikeResponse
import com.mz.game.data.remote.dto.CreateSoftwareCommentRequest
import com.mz.game.data.remote.dto.CreateSoftwareCommentResponse
import com.mz.game.data.remote.dto.CreateSoftwareSubmissionRequest
import com.mz.game.data.remote.dto.MemberDownloadRoutesResponse
import com.mz.game.data.remote.dto.PinSoftwareCommentRequest
import com.mz.game.data.remote.dto.PinSoftwareCommentResponse
import com.mz.game.data.remote.dto.SoftwareCategoriesResponse
import com.mz.game.data.remote.dto.SoftwareCommentRepliesResponse
import com.mz.game.data.remote.dto.SoftwareCommentsResponse
import com.mz.game.data.remote.dto.SoftwareDeleteResponse
import com.mz.game.data.remote.dto.SoftwareDetailResponse
import com.mz.game.data.remote.dto.SoftwareDownloadPrepareRequest
import com.mz.game.data.remote.dto.SoftwareDownloadPrepareResponse
import com.mz.game.data.remote.dto.SoftwareFavoriteResponse
import com.mz.game.data.remote.dto.SoftwareFavoritesListResponse
import com.mz.game.data.remote.dto.SoftwareHomeResponse
import com.mz.game.data.remote.dto.SoftwareHomeSectionResponse
import com.mz.game.data.remote.dto.SoftwareImageUploadResponse
import com.mz.game.data.remote.dto.SoftwareListResponse
import com.mz.game.data.remote.dto.SoftwareRatingRequest
import com.mz.game.data.remote.dto.SoftwareRatingResponse
import com.mz.game.data.remote.dto.SoftwareSubmissionResponse
import com.mz.game.data.remote.dto.SoftwareSubmissionsListResponse
import com.mz.game.data.remote.dto.UserFilesResponse

import okhttp3.MultipartBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface SoftwareApiService {

    /**
     * Both filters are optional; with neither set, the request is just api/software/home.
     */
    @GET("api/software/home")
    suspend fun getSoftwareHome(
        @Query("limit") limit: Int? = null,
        @Query("platform") platform: String? = null
    ): SoftwareHomeResponse

    /**
     * section fills one URL-encoded path segment, so a slash in it does not add a path level;
     * limit and offset page within that section.
     */
    @GET("api/software/home/{section}")
    suspend fun getSoftwareHomeSection(
        @Path("section") section: String,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null,
        @Query("platform") platform: String? = null
    ): SoftwareHomeSectionResponse

    /**
     * Uses offset paging: limit 20 with offset 40 asks for the third page of 20. The search text
     * goes out as q.
     */
    @GET("api/software")
    suspend fun getSoftwareList(
        @Query("categoryId") categoryId: String? = null,
        @Query("platform") platform: String? = null,
        @Query("q") query: String? = null,
        @Query("limit") limit: Int? = null,
        @Query("offset") offset: Int? = null
    ): SoftwareListResponse

    @GET("api/software/categories")
    suspend fun getCategories(): SoftwareCategoriesResponse

    @GET("api/software/{id}")
    suspend fun getSoftwareDetail(@Path("id") id: String): SoftwareDetailResponse

    /**
     * type is a string that defaults to "1" and is sent on every call. Comments use page numbers,
     * unlike the offset paging of the list endpoints.
     */
    @GET("api/software/{id}/comments")
    suspend fun getSoftwareComments(
        @Path("id") id: String,
        @Query("type") type: String = "1",
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): SoftwareCommentsResponse

    /**
     * Replies default to pages of 8 per parent comment, smaller than the 10 used for top-level
     * comments.
     */
    @GET("api/software/comments/{commentId}/replies")
    suspend fun getSoftwareCommentReplies(
        @Path("commentId") commentId: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 8
    ): SoftwareCommentRepliesResponse

    @POST("api/software/comments/{commentId}/like")
    suspend fun toggleSoftwareCommentLike(
        @Path("commentId") commentId: String
    ): CommentLikeResponse

    @POST("api/software/comments/{commentId}/pin")
    suspend fun pinSoftwareComment(
        @Path("commentId") commentId: String,
        @Body request: PinSoftwareCommentRequest
    ): PinSoftwareCommentResponse

    @POST("api/software/{id}/comments")
    suspend fun createSoftwareComment(
        @Path("id") id: String,
        @Body request: CreateSoftwareCommentRequest
    ): CreateSoftwareCommentResponse

    @GET("api/software/{id}/my-rating")
    suspend fun getMySoftwareRating(@Path("id") id: String): SoftwareRatingResponse

    @POST("api/software/{id}/rating")
    suspend fun submitSoftwareRating(
        @Path("id") id: String,
        @Body request: SoftwareRatingRequest
    ): SoftwareRatingResponse

    @GET("api/software/{id}/my-favorite")
    suspend fun getMySoftwareFavorite(@Path("id") id: String): SoftwareFavoriteResponse

    /**
     * Adding and removing a favourite use the same path and differ only by HTTP method, POST here
     * and DELETE below.
     */
    @POST("api/software/{id}/favorite")
    suspend fun addSoftwareFavorite(@Path("id") id: String): SoftwareFavoriteResponse

    @DELETE("api/software/{id}/favorite")
    suspend fun removeSoftwareFavorite(@Path("id") id: String): SoftwareFavoriteResponse

    @GET("api/user/software/favorites")
    suspend fun getMyFavorites(
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): SoftwareFavoritesListResponse

    @GET("api/user/software/submissions")
    suspend fun getMySubmissions(
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): SoftwareSubmissionsListResponse

    @POST("api/user/software/submissions")
    suspend fun createSubmission(
        @Body request: CreateSoftwareSubmissionRequest
    ): SoftwareSubmissionResponse

    @GET("api/user/software/submissions/{id}")
    suspend fun getSubmission(@Path("id") id: String): SoftwareDetailResponse

    /**
     * Update reuses the create request type and sends it with PUT to the submission's own path;
     * getSubmission returns the detail type instead.
     */
    @PUT("api/user/software/submissions/{id}")
    suspend fun updateSubmission(
        @Path("id") id: String,
        @Body request: CreateSoftwareSubmissionRequest
    ): SoftwareSubmissionResponse

    @DELETE("api/user/software/submissions/{id}")
    suspend fun deleteSubmission(@Path("id") id: String): SoftwareDeleteResponse

    @DELETE("api/software/comments/{commentId}")
    suspend fun deleteSoftwareComment(
        @Path("commentId") commentId: String
    ): CommentDeleteResponse

    @Multipart
    @POST("api/user/software/images/upload")
    suspend fun uploadImage(@Part file: MultipartBody.Part): SoftwareImageUploadResponse

    /**
     * Unlike the other lists, status is always sent and defaults to "completed"; q and platform
     * are added only when non-null.
     */
    @GET("api/files")
    suspend fun getMyFiles(
        @Query("status") status: String = "completed",
        @Query("q") query: String? = null,
        @Query("platform") platform: String? = null,
        @Query("limit") limit: Int = 20,
        @Query("offset") offset: Int = 0
    ): UserFilesResponse

    /**
     * The body defaults to a new SoftwareDownloadPrepareRequest, so callers can pass just the id,
     * but a body is still serialized and sent.
     */
    @POST("api/software/{id}/download")
    suspend fun prepareSoftwareDownload(
        @Path("id") id: String,
        @Body request: SoftwareDownloadPrepareRequest = SoftwareDownloadPrepareRequest()
    ): SoftwareDownloadPrepareResponse

    @GET("api/download/member-routes")
    suspend fun getMemberDownloadRoutes(): MemberDownloadRoutesResponse
}
