/*
 * Declares the Retrofit calls for hot posts: a filtered, paged post feed, topics, post detail,
 * creating, editing and deleting posts and replies, likes, pinning, and file downloads. Writes
 * answer with HotActionResponse, while reads and the two file calls have their own response types.
 * createPost and updatePost share CreateHotPostRequest, so an edit sends a body of the same shape
 * as a new post.
 */
package com.mz.game.data.remote.api

import com.mz.game.data.remote.dto.CreateHotPostRequest
import com.mz.game.data.remote.dto.CreateHotReplyRequest
import com.mz.game.data.remote.dto.HotActionResponse
import com.mz.game.data.remote.dto.HotFileDownloadUrlResponse
import com.mz.game.data.remote.dto.HotPostDetailResponse
import com.mz.game.data.remote.dto.HotPostsResponse
import com.mz.game.data.remote.dto.HotRepliesResponse
import com.mz.game.data.remote.dto.HotTopicsResponse
import com.mz.game.data.remote.dto.PinHotPostRequest
import com.mz.game.data.remote.dto.PinHotReplyRequest
import com.mz.game.data.remote.dto.SoftwareDownloadPrepareRequest
import com.mz.game.data.remote.dto.SoftwareDownloadPrepareResponse
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface HotPostApiService {
    /**
     * Paging is by page number with a default of 1, not by offset. Each null filter is dropped, so
     * getPosts() requests only page=1&limit=20. The Kotlin parameter query goes out as q.
     */
    @GET("api/hot/posts")
    suspend fun getPosts(
        @Query("tab") tab: String? = null,
        @Query("type") type: String? = null,
        @Query("softwareId") softwareId: String? = null,
        @Query("userId") userId: String? = null,
        @Query("topicId") topicId: String? = null,
        @Query("q") query: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
    ): HotPostsResponse

    @GET("api/hot/topics")
    suspend fun getTopics(): HotTopicsResponse

    @GET("api/hot/posts/{id}")
    suspend fun getPost(@Path("id") id: String): HotPostDetailResponse

    @POST("api/hot/posts")
    suspend fun createPost(@Body request: CreateHotPostRequest): HotActionResponse

    @PUT("api/hot/posts/{id}")
    suspend fun updatePost(
        @Path("id") id: String,
        @Body request: CreateHotPostRequest,
    ): HotActionResponse

    @DELETE("api/hot/posts/{id}")
    suspend fun deletePost(@Path("id") id: String): HotActionResponse

    /**
     * Replies page the same way as posts, with type as the only filter.
     */
    @GET("api/hot/posts/{id}/replies")
    suspend fun getReplies(
        @Path("id") id: String,
        @Query("type") type: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
    ): HotRepliesResponse

    @POST("api/hot/posts/{id}/replies")
    suspend fun createReply(
        @Path("id") id: String,
        @Body request: CreateHotReplyRequest,
    ): HotActionResponse

    /**
     * Replies are deleted, liked and pinned through api/hot/replies/{replyId} without a post id,
     * so the reply id alone addresses one reply.
     */
    @DELETE("api/hot/replies/{replyId}")
    suspend fun deleteReply(@Path("replyId") replyId: String): HotActionResponse

    /**
     * A POST with no body to a download-url sub-path. prepareHotFileDownload instead posts a
     * SoftwareDownloadPrepareRequest to a download sub-path, and the two calls return different
     * types.
     */
    @POST("api/hot/files/{fileId}/download-url")
    suspend fun getHotFileDownloadUrl(@Path("fileId") fileId: String): HotFileDownloadUrlResponse

    /**
     * A POST with no body, so the post id is the only input the server gets.
     */
    @POST("api/hot/posts/{id}/like")
    suspend fun togglePostLike(@Path("id") id: String): HotActionResponse

    /**
     * Pinning, unlike liking, carries a request body.
     */
    @POST("api/hot/posts/{id}/pin")
    suspend fun pinPost(
        @Path("id") id: String,
        @Body request: PinHotPostRequest,
    ): HotActionResponse

    @POST("api/hot/replies/{replyId}/like")
    suspend fun toggleReplyLike(@Path("replyId") replyId: String): HotActionResponse

    @POST("api/hot/replies/{replyId}/pin")
    suspend fun pinReply(
        @Path("replyId") replyId: String,
        @Body request: PinHotReplyRequest,
    ): HotActionResponse

    @POST("api/hot/files/{fileId}/download")
    suspend fun prepareHotFileDownload(
        @Path("fileId") fileId: String,
        @Body request: SoftwareDownloadPrepareRequest,
    ): SoftwareDownloadPrepareResponse
}
