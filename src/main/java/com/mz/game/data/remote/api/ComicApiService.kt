/*
 * Declares Retrofit reads for comics served through an external hub. Each call is scoped by the
 * hubId path segment and returns categories, a paged and sorted work list, a work's detail or a
 * chapter's reading data. Unlike the resource calls in ExternalResourceApiService, none of these
 * take an authorization header.
 */
package com.mz.game.data.remote.api

import com.mz.game.data.remote.dto.ComicCategoriesResponse
import com.mz.game.data.remote.dto.ComicReadResponse
import com.mz.game.data.remote.dto.ComicWorkDetailResponse
import com.mz.game.data.remote.dto.ComicWorksResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 漫画外部 Hub。路径：
 *   /api/external/hubs/{hubId}/comic/works...
 *   /api/external/hubs/{hubId}/comic/read/{chapterId}
 *   /api/external/hubs/{hubId}/comic/categories
 */
interface ComicApiService {

    @GET("api/external/hubs/{hubId}/comic/categories")
    suspend fun getCategories(
        @Path("hubId") hubId: String,
    ): ComicCategoriesResponse

    /**
     * page and sort are always sent, and a null keyword or category is dropped. For example,
     * listWorks("h", 2, "new") requests api/external/hubs/h/comic/works?page=2&sort=new.
     */
    @GET("api/external/hubs/{hubId}/comic/works")
    suspend fun listWorks(
        @Path("hubId") hubId: String,
        @Query("page") page: Int,
        @Query("sort") sort: String,
        @Query("keyword") keyword: String? = null,
        @Query("category") category: String? = null,
    ): ComicWorksResponse

    /**
     * Work and chapter ids are Long here, while the other services in this package use String ids.
     */
    @GET("api/external/hubs/{hubId}/comic/works/{id}")
    suspend fun getWorkDetail(
        @Path("hubId") hubId: String,
        @Path("id") id: Long,
    ): ComicWorkDetailResponse

    @GET("api/external/hubs/{hubId}/comic/read/{chapterId}")
    suspend fun getChapterRead(
        @Path("hubId") hubId: String,
        @Path("chapterId") chapterId: Long,
    ): ComicReadResponse
}
