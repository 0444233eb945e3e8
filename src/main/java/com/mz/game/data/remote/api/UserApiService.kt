/*
 * Declares the Retrofit suspend endpoints for user profiles: lookup by id or by username, paged
 * lists of followers, following, software and comments, and a follow call. The four list calls
 * share nullable page and limit parameters, and a null value is left out of the query.
 */
package com.mz.game.data.remote.api

import com.mz.game.data.remote.dto.SoftwareListResponse
import com.mz.game.data.remote.dto.UserFollowResponse
import com.mz.game.data.remote.dto.UserProfileCommentsResponse
import com.mz.game.data.remote.dto.UserProfileResponse
import com.mz.game.data.remote.dto.UserRelationListResponse

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface UserApiService {

    @GET("api/users/{userId}/profile")
    suspend fun getUserProfile(@Path("userId") userId: String): UserProfileResponse

    /**
     * The username fills a single path segment and is URL-encoded, so spaces or slashes in it do
     * not change the route.
     */
    @GET("api/users/by-username/{username}/profile")
    suspend fun getUserProfileByUsername(@Path("username") username: String): UserProfileResponse

    @GET("api/users/{userId}/followers")
    suspend fun getUserFollowers(
        @Path("userId") userId: String,
        @Query("page") page: Int? = null,
        @Query("limit") limit: Int? = null
    ): UserRelationListResponse

    @GET("api/users/{userId}/following")
    suspend fun getUserFollowing(
        @Path("userId") userId: String,
        @Query("page") page: Int? = null,
        @Query("limit") limit: Int? = null
    ): UserRelationListResponse

    @GET("api/users/{userId}/software")
    suspend fun getUserSoftware(
        @Path("userId") userId: String,
        @Query("page") page: Int? = null,
        @Query("limit") limit: Int? = null
    ): SoftwareListResponse

    @GET("api/users/{userId}/comments")
    suspend fun getUserComments(
        @Path("userId") userId: String,
        @Query("page") page: Int? = null,
        @Query("limit") limit: Int? = null
    ): UserProfileCommentsResponse

    /**
     * A POST with no body, so the userId path segment is the only input sent.
     */
    @POST("api/users/{userId}/follow")
    suspend fun toggleFollow(@Path("userId") userId: String): UserFollowResponse
}
