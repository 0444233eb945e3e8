/*
 * Declares two Retrofit calls for download traffic: one reads the current traffic status, and the
 * other posts a report about download sessions and returns the server's answer to it.
 */
package com.mz.game.data.remote.api

import com.mz.game.data.remote.dto.DownloadTrafficReportRequest
import com.mz.game.data.remote.dto.DownloadTrafficReportResponse
import com.mz.game.data.remote.dto.DownloadTrafficStatusResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface DownloadApiService {
    @GET("api/download/traffic")
    suspend fun getTrafficStatus(): DownloadTrafficStatusResponse

    @POST("api/download/sessions/report")
    suspend fun reportTraffic(@Body request: DownloadTrafficReportRequest): DownloadTrafficReportResponse
}
