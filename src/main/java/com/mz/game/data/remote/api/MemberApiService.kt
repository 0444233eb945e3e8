/*
 * Declares one Retrofit call that posts a member card redemption to api/member/redeem and returns
 * the server's result.
 */
package com.mz.game.data.remote.api

import com.mz.game.data.remote.dto.RedeemMemberCardRequest
import com.mz.game.data.remote.dto.RedeemMemberCardResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface MemberApiService {
    @POST("api/member/redeem")
    suspend fun redeemCard(@Body request: RedeemMemberCardRequest): RedeemMemberCardResponse
}
