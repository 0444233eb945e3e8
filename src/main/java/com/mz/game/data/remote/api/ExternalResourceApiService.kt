/*
 * Declares the Retrofit calls for external resource hubs: listing hubs, logging in to one, and
 * then browsing its resources, details, download links and reviews. Every call after loginHub is
 * scoped by hubId and needs the X-External-Authorization header as a non-null argument, so a
 * caller must have that value before browsing. getHubs and loginHub are the only calls that work
 * without it.
 */
package com.mz.game.data.remote.api

import com.mz.game.data.remote.dto.ExternalHubLoginRequest
import com.mz.game.data.remote.dto.ExternalHubLoginResponse
import com.mz.game.data.remote.dto.ExternalHubsResponse
import com.mz.game.data.remote.dto.ExternalResourceDetailResponse
import com.mz.game.data.remote.dto.ExternalResourceDownloadResponse
import com.mz.game.data.remote.dto.ExternalResourceListResponse
import com.mz.game.data.remote.dto.ExternalResourceReviewsResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ExternalResourceApiService {
    @GET("api/external/hubs")
    suspend fun getHubs(): ExternalHubsResponse

    /**
     * The hub id travels in the path, and the credentials go in the request body.
     */
    @POST("api/external/hubs/{hubId}/login")
    suspend fun loginHub(
        @Path("hubId") hubId: String,
        @Body request: ExternalHubLoginRequest,
    ): ExternalHubLoginResponse

    /**
     * page, size and sort are always sent, and keyword and platform are dropped when null. So
     * listResources(h, a, 1, 20, "s") sends only page=1&size=20&sort=s, with a in the header.
     */
    @GET("api/external/hubs/{hubId}/resources")
    suspend fun listResources(
        @Path("hubId") hubId: String,
        @Header("X-External-Authorization") authorization: String,
        @Query("page") page: Int,
        @Query("size") size: Int,
        @Query("sort") sort: String,
        @Query("keyword") keyword: String? = null,
        @Query("platform") platform: String? = null,
    ): ExternalResourceListResponse

    @GET("api/external/hubs/{hubId}/resources/{id}")
    suspend fun getResourceDetail(
        @Path("hubId") hubId: String,
        @Header("X-External-Authorization") authorization: String,
        @Path("id") id: String,
    ): ExternalResourceDetailResponse

    /**
     * Answers with a decoded ExternalResourceDownloadResponse rather than a raw body, so this call
     * does not fetch the file's bytes.
     */
    @GET("api/external/hubs/{hubId}/resources/{id}/download-url")
    suspend fun getDownloadUrl(
        @Path("hubId") hubId: String,
        @Header("X-External-Authorization") authorization: String,
        @Path("id") id: String,
    ): ExternalResourceDownloadResponse

    /**
     * Reviews page by page and size, as listResources does, but take no sort or filters.
     */
    @GET("api/external/hubs/{hubId}/resources/{id}/reviews")
    suspend fun getResourceReviews(
        @Path("hubId") hubId: String,
        @Header("X-External-Authorization") authorization: String,
        @Path("id") id: String,
        @Query("page") page: Int,
        @Query("size") size: Int,
    ): ExternalResourceReviewsResponse
}
