package com.mz.game.data.remote

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * 应用共用的 OkHttp 配置：统一超时与证书锁定。每次调用返回新的 Builder，调用方可再加拦截器。
 */
object MzOkHttp {

    /** 接口与图片请求：连接 15 秒，读写 30 秒。*/
    fun baseBuilder(): OkHttpClient.Builder =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .certificatePinner(MzCertificatePinner.create())

    /** 文件下载：读取超时更长，大文件的慢速分片不会被中断。*/
    fun downloadBuilder(): OkHttpClient.Builder =
        baseBuilder()
            .readTimeout(2, TimeUnit.MINUTES)
            .retryOnConnectionFailure(true)
}
