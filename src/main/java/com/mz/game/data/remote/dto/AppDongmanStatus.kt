package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

/** 动漫接口配置 */
data class AppDongmanStatus(
    @SerializedName("apiHost") val apiHost: String = "",
    @SerializedName("playEndpoint") val playEndpoint: String = ""
)
