/*
 * Declares suspend Retrofit calls that list activities and join one, where the given id fills the
 * {id} path segment.
 */
package com.mz.game.data.remote.api

import com.mz.game.data.remote.dto.ActivitiesResponse
import com.mz.game.data.remote.dto.ActivityJoinResponse
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ActivityApiService {
    @GET("api/activities")
    suspend fun getActivities(): ActivitiesResponse

    @POST("api/activities/{id}/join")
    suspend fun joinActivity(@Path("id") id: String): ActivityJoinResponse
}
