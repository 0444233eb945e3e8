package com.mz.game.data.remote.comic

import com.mz.game.data.remote.ApiHostStore
import com.mz.game.data.remote.RetrofitClient
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 漫画图片地址：把源站或代理给出的地址补成可直接请求的绝对地址，并识别经
 * `/api/external/hubs/{hub}/asset` 代理的地址（需带鉴权头请求）。
 */
object ComicAssetUrls {

    /**
     * `//host/x` 补 https；以 `/` 开头的相对路径拼到会员 CDN（会员线路时）或当前接口域名；其余原样返回。
     */
    fun resolve(url: String): String {
        val raw = url.trim()
        return when {
            raw.startsWith("//") -> "https:$raw"
            raw.startsWith("/") -> {
                val base = if (ComicApiRouting.memberProxyEnabled) {
                    RetrofitClient.COMIC_CDN_BASE_URL
                } else {
                    ApiHostStore.currentBaseUrl()
                }
                base.trimEnd('/') + raw
            }
            else -> raw
        }
    }

    /** 是否为外部 Hub 的资源代理地址。 */
    fun isProxyUrl(url: String): Boolean {
        val path = url.toHttpUrlOrNull()?.encodedPath ?: return false
        return path.startsWith("/api/external/hubs/") && path.endsWith("/asset")
    }
}
