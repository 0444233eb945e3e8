/*
 * Declares the Retrofit account endpoints under api/auth: verification codes, registration, login
 * and logout, reading the current user, and changes to the profile, password and email. Most calls
 * answer with AuthResponse. sendCode and resetPassword answer with SendCodeResponse instead.
 */
package com.mz.game.data.remote.api

import com.mz.game.data.remote.dto.AuthResponse
import com.mz.game.data.remote.dto.ChangeEmailRequest
import com.mz.game.data.remote.dto.ChangePasswordRequest
import com.mz.game.data.remote.dto.LoginRequest
import com.mz.game.data.remote.dto.RegisterRequest
import com.mz.game.data.remote.dto.ResetPasswordRequest
import com.mz.game.data.remote.dto.SendCodeRequest
import com.mz.game.data.remote.dto.SendCodeResponse
import com.mz.game.data.remote.dto.UpdateBioRequest
import com.mz.game.data.remote.dto.UpdateProfileRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST

interface AuthApiService {
    @POST("api/auth/send-code")
    suspend fun sendCode(@Body request: SendCodeRequest): SendCodeResponse

    @POST("api/auth/register")
    suspend fun register(@Body request: RegisterRequest): AuthResponse

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): AuthResponse

    /**
     * Takes no arguments, as does getMe, so nothing in these calls names the user they act on.
     */
    @POST("api/auth/logout")
    suspend fun logout(): AuthResponse

    @GET("api/auth/me")
    suspend fun getMe(): AuthResponse

    /**
     * The general profile update and the bio update are separate PATCH paths with separate request
     * types.
     */
    @PATCH("api/auth/profile")
    suspend fun updateProfile(@Body request: UpdateProfileRequest): AuthResponse

    @PATCH("api/auth/profile/bio")
    suspend fun updateProfileBio(@Body request: UpdateBioRequest): AuthResponse

    /**
     * Password and email changes are POSTs, while profile edits use PATCH, even though all of them
     * answer with AuthResponse.
     */
    @POST("api/auth/change-password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): AuthResponse

    @POST("api/auth/change-email")
    suspend fun changeEmail(@Body request: ChangeEmailRequest): AuthResponse

    @POST("api/auth/reset-password")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): SendCodeResponse
}
