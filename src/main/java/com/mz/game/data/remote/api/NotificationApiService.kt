/*
 * Declares Retrofit suspend endpoints for user notifications: a paged list with an optional type
 * filter, an unread count, and calls that mark one notification or all of them read.
 */
package com.mz.game.data.remote.api

import com.mz.game.data.remote.dto.NotificationActionResponse
import com.mz.game.data.remote.dto.NotificationUnreadCountResponse
import com.mz.game.data.remote.dto.UserNotificationsResponse

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface NotificationApiService {

    @GET("api/user/notifications")
    suspend fun getNotifications(
        @Query("type") type: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): UserNotificationsResponse

    @GET("api/user/notifications/unread-count")
    suspend fun getUnreadCount(): NotificationUnreadCountResponse

    @POST("api/user/notifications/{id}/read")
    suspend fun markRead(@Path("id") id: String): NotificationActionResponse

    /**
     * Retrofit leaves out a query parameter whose value is null, so by default no type is sent.
     */
    @POST("api/user/notifications/read-all")
    suspend fun markAllRead(
        @Query("type") type: String? = null
    ): NotificationActionResponse
}
