package com.mz.game.data.remote.dongman

import android.content.Context

/**
 * 动漫接口域名：以 [DongmanConfig] 的缓存为准（应用状态下发的域名会写入），未下发时为内置默认。
 */
object DongmanHostResolver {

    /** 返回当前接口域名；[force] 时先从本地缓存重新读取。 */
    fun ensureApiHost(context: Context, force: Boolean = false): String {
        if (force) DongmanConfig.warmFromPrefs(context.applicationContext)
        return DongmanConfig.API_HOST
    }

    /** 记下服务端下发的域名，后续请求优先使用。 */
    fun preferCloudHost(context: Context, host: String) {
        DongmanConfig.writeCachedApiHost(host, context)
    }

    /** 旧版加载器方式的配置：直接采用给定域名（[tcp]、[tag] 仅作来源标记）。 */
    fun applyLoaderLikeConfig(context: Context, host: String, tcp: String, tag: String) {
        DongmanConfig.writeCachedApiHost(host, context)
    }
}
