/*
 * Declares app-wide Retrofit reads: a status check that sends the client version as a query
 * parameter, and the carousel list.
 */
package com.mz.game.data.remote.api

import com.mz.game.data.remote.dto.AppStatusResponse
import com.mz.game.data.remote.dto.CarouselListResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface AppApiService {
    @GET("api/app/status")
    suspend fun getAppStatus(
        @Query("clientVersion") clientVersion: String,
    ): AppStatusResponse

    @GET("api/carousel")
    suspend fun getCarousel(): CarouselListResponse
}
