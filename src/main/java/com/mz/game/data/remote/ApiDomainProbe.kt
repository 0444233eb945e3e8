package com.mz.game.data.remote

import com.google.gson.JsonParser
import java.net.ConnectException
import java.net.InetAddress
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Request

/**
 * 探测接口域名是否可用：请求 `https://<host>/api/app/status`，按失败阶段归类为 [DomainProbeResult]。
 * 直连时解析到本机或内网地址视为 DNS 污染；应答不是本服务的 JSON 信封视为假站。
 */
object ApiDomainProbe {

    private val client by lazy {
        MzOkHttp.baseBuilder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .build()
    }

    fun probeHost(host: String): DomainProbeResult {
        val normalized = host.trim().lowercase().removePrefix("https://").removePrefix("http://").trimEnd('/')
        var resolved: List<InetAddress> = emptyList()
        val probeClient = client.newBuilder()
            .eventListener(object : EventListener() {
                override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
                    // Through a proxy only the proxy's name is resolved here, never the probed host.
                    if (domainName.equals(normalized, ignoreCase = true)) resolved = inetAddressList
                }
            })
            .build()
        val request = Request.Builder().url("https://$normalized/api/app/status").get().build()
        return try {
            probeClient.newCall(request).execute().use { response ->
                val poisoned = resolved.filter { it.isLoopbackAddress || it.isSiteLocalAddress || it.isAnyLocalAddress }
                when {
                    poisoned.isNotEmpty() -> DomainProbeResult.DnsPoisoned(poisoned.map { it.hostAddress.orEmpty() })
                    !response.isSuccessful -> DomainProbeResult.Impersonated
                    isServiceEnvelope(response.body?.string().orEmpty()) -> DomainProbeResult.Healthy
                    else -> DomainProbeResult.Impersonated
                }
            }
        } catch (e: UnknownHostException) {
            DomainProbeResult.DnsFailed
        } catch (e: SocketTimeoutException) {
            DomainProbeResult.Timeout
        } catch (e: ConnectException) {
            DomainProbeResult.Unreachable
        } catch (e: NoRouteToHostException) {
            DomainProbeResult.Unreachable
        } catch (e: SSLException) {
            DomainProbeResult.TransportFailed
        } catch (e: Exception) {
            if (e.cause is SocketTimeoutException || e is java.io.InterruptedIOException) DomainProbeResult.Timeout
            else DomainProbeResult.TransportFailed
        }
    }

    fun isHealthy(host: String): Boolean = probeHost(host).isHealthy

    /** The status endpoint answers a JSON object with a `success` field. */
    private fun isServiceEnvelope(body: String): Boolean = runCatching {
        JsonParser.parseString(body).asJsonObject.has("success")
    }.getOrDefault(false)
}
