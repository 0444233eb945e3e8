/*
 * Classifies a domain probe outcome as healthy or as one of six failure kinds. Only DnsPoisoned
 * carries data, namely the addresses it resolved to. Callers read isHealthy, shouldOfferEmergency
 * and userLabel, which gives the Chinese display text.
 */
package com.mz.game.data.remote

sealed class DomainProbeResult {
    data object Healthy : DomainProbeResult()
    data object DnsFailed : DomainProbeResult()
    data object Timeout : DomainProbeResult()
    data object Unreachable : DomainProbeResult()
    data object TransportFailed : DomainProbeResult()
    data class DnsPoisoned(val addresses: List<String>) : DomainProbeResult()
    data object Impersonated : DomainProbeResult()

    val isHealthy: Boolean get() = this is Healthy

    /**
     * There is no else branch, so a new subclass fails to compile until it is classified here.
     * Every non-healthy case returns true.
     */
    val shouldOfferEmergency: Boolean
        get() = when (this) {
            is Healthy -> false
            is DnsPoisoned,
            DnsFailed,
            Timeout,
            Unreachable,
            TransportFailed,
            Impersonated -> true
        }

    fun userLabel(): String =
        when (this) {
            Healthy -> "正常"
            is DnsPoisoned -> "疑似 DNS 污染（解析到本机）"
            DnsFailed -> "域名解析失败"
            Timeout -> "连接超时"
            Unreachable -> "无法连接"
            TransportFailed -> "TLS/HTTP 失败"
            Impersonated -> "响应无效（可能为假站）"
        }
}
