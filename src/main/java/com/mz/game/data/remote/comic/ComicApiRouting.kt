package com.mz.game.data.remote.comic

/**
 * 漫画接口的线路开关：为 true 时经会员 CDN 代理（[ComicProxyClient]），否则由本机直连所选节点。
 */
object ComicApiRouting {
    @Volatile
    var memberProxyEnabled: Boolean = false
        private set

    fun setMemberProxyActive(active: Boolean) {
        memberProxyEnabled = active
    }
}
