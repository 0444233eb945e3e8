package com.mz.game.feature.assistant.lan

import android.content.Context
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * 局域网 HTTP API 的开关与地址：[sync] 让运行状态跟上「启用局域网 API」设置，
 * [lanAddress] 给出本机在局域网里的 IPv4 地址（权限页显示用）。
 * 请求的处理（聊天、工作流）不在这个类里。
 */
class LanApiServer private constructor(context: Context) {
    private val store = AiOnboardingStore(context.applicationContext)

    /** 是否处于开启状态。 */
    @Volatile
    var running: Boolean = false
        private set

    /** 按设置开启或关闭。 */
    fun sync() {
        running = store.lanApiEnabled()
    }

    companion object {
        @Volatile
        private var instance: LanApiServer? = null

        fun get(context: Context): LanApiServer =
            instance ?: synchronized(this) {
                instance ?: LanApiServer(context).also { instance = it }
            }

        /** 按设置开启。 */
        fun start(context: Context) {
            get(context).sync()
        }

        /** 关闭。 */
        fun stop() {
            instance?.running = false
        }

        /** 本机的局域网 IPv4 地址；没有联网时为空串。 */
        fun lanAddress(): String = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
                ?.hostAddress
        }.getOrNull().orEmpty()
    }
}
