/*
 * Holds the fixed primary and AI-stream URLs and hosts, and builds numbered emergency hosts by
 * passing a zero-padded seed label through an MD5 digest. Host health checks are delegated to
 * ApiDomainProbe.
 */
package com.mz.game.data.remote

import java.security.MessageDigest
import java.time.YearMonth
import java.time.ZoneId

/**
 * 主接口与 AI 流式域名常量，以及按条目序号（itemIndex）由 md5 生成的应急域名。
 */
object ApiEmergencyDomain {
    const val PRIMARY_BASE_URL = "https://cn-api.game-hub.example/"
    const val AI_STREAM_BASE_URL = "https://cn-ai.game-hub.example/"
    const val PRIMARY_HOST = "cn-api.game-hub.example"
    const val AI_STREAM_HOST = "cn-ai.game-hub.example"

    /**
     * Month-based dismissal keys use this fixed zone rather than the device's own zone.
     */
    val ZONE_SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")
    const val FIRST_SEED_INDEX = 1

    fun yearMonthNow(zone: ZoneId = ZONE_SHANGHAI): YearMonth = YearMonth.now(zone)

    fun md5Hex(input: String): String {
        val digest = MessageDigest.getInstance("").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { b -> "".format(b) }
    }

    /**
     * Indexes below 1 become 1, and the label is padded to at least three digits: 7 gives "007",
     * 1234 stays "1234", and 0 or -5 give "001".
     */
    fun seedLabel(seedIndex: Int): String = seedIndex.coerceAtLeast(1).toString().padStart(3, '0')

    fun emergencyHost(seedIndex: Int = FIRST_SEED_INDEX): String {
        val label = seedLabel(seedIndex)
        return "" + md5Hex(label) + "-club.example"
    }

    fun emergencyBaseUrl(seedIndex: Int = FIRST_SEED_INDEX): String = "https://${emergencyHost(seedIndex)}/"

    fun baseUrlForHost(host: String): String {
        val normalized = host.trim().lowercase().removePrefix("https://").removePrefix("http://").trimEnd(*charArrayOf())
        return "https://$normalized/"
    }

    fun probeHost(host: String): DomainProbeResult = ApiDomainProbe.probeHost(host)

    fun isHostHealthy(host: String): Boolean = ApiDomainProbe.isHealthy(host)

    fun isManagedApiHost(host: String): Boolean {
        val h = host.trim().lowercase()
        if (h == PRIMARY_HOST) return true
        // Checked after trimming and lowercasing, so a host with extra spaces or uppercase letters
        // still matches.
        return Regex("""^mz-[0-9a-f]{32}-club\.example$""").matches(h)
    }
}
