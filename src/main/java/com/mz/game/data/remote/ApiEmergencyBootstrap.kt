/*
 * Decides at startup whether the app keeps its current API host or offers the user a switch to an
 * emergency host, then carries out the user's choice. evaluate first runs emergencyPrecheck, which
 * drops a saved override that fails its probe. It then runs emergencyDecision, which returns Ready
 * for a surviving override or a healthy primary, and otherwise OfferSwitch for the first seed
 * unless the offer was dismissed this month. trySeed, fallbackToPrimary and dismissOffer act on
 * that offer, and all persistent state lives in ApiHostStore.
 */
package com.mz.game.data.remote

import java.time.YearMonth

object ApiEmergencyBootstrap {
    sealed class Decision {
        data object Ready : Decision()
        data class OfferSwitch(
            val seedIndex: Int,
            val suggestedHost: String,
            val seedLabel: String,
            val reason: DomainProbeResult,
        ) : Decision()
    }

    sealed class SeedProbeOutcome {
        data class Success(val seedIndex: Int, val host: String) : SeedProbeOutcome()
        data class Failed(
            val seedIndex: Int,
            val host: String,
            val seedLabel: String,
            val reason: DomainProbeResult,
        ) : SeedProbeOutcome()
    }

    /**
     * Order matters: emergencyDecision trusts any remaining override without probing it again,
     * which holds only once emergencyPrecheck has run.
     */
    fun evaluate(clientVersion: String): Decision {
        emergencyPrecheck()
        return emergencyDecision(clientVersion)
    }

    /** 启动预检：已保存的覆盖主机可用则保留，不可用则回退主域名。 */
    fun emergencyPrecheck() {
        if (ApiHostStore.hasOverride()) {
            val current = ApiHostStore.currentHost()
            if (ApiEmergencyDomain.probeHost(current).isHealthy) {
                return
            }
            // 当前覆盖主机不可用 → 回退主域名
            ApiHostStore.clearOverride()
        }
    }

    /**
     * Runs after [emergencyPrecheck]: an override still set passed the probe, so it is Ready;
     * otherwise the primary host is probed and a switch is offered unless dismissed this month.
     */
    fun emergencyDecision(@Suppress("UNUSED_PARAMETER") clientVersion: String): Decision {
        if (ApiHostStore.hasOverride()) return Decision.Ready

        val primaryProbe = ApiEmergencyDomain.probeHost(ApiEmergencyDomain.PRIMARY_HOST)
        if (primaryProbe.isHealthy) return Decision.Ready

        val ym: YearMonth = ApiEmergencyDomain.yearMonthNow()
        val ymKey = ApiHostStore.yearMonthKey(ym.year, ym.monthValue)
        // Only the latest dismissed month is stored, so once the month changes the key no longer
        // matches and the offer returns.
        if (ApiHostStore.isDismissedForYearMonth(ymKey)) {
            return Decision.Ready
        }

        val seedIndex = ApiEmergencyDomain.FIRST_SEED_INDEX
        return Decision.OfferSwitch(
            seedIndex = seedIndex,
            suggestedHost = ApiEmergencyDomain.emergencyHost(seedIndex),
            seedLabel = ApiEmergencyDomain.seedLabel(seedIndex),
            reason = primaryProbe,
        )
    }

    /** 尝试条目 N：probe 成功则切换并保存；失败返回原因 */
    fun trySeed(seedIndex: Int): SeedProbeOutcome {
        val host = ApiEmergencyDomain.emergencyHost(seedIndex)
        val seedLabel = ApiEmergencyDomain.seedLabel(seedIndex)
        val probe = ApiEmergencyDomain.probeHost(host)
        // Only a healthy probe saves the host as the override, in memory and in preferences; a
        // failed probe changes no stored state.
        return if (probe.isHealthy) {
            ApiHostStore.applyOverrideHost(host)
            SeedProbeOutcome.Success(seedIndex, host)
        } else {
            SeedProbeOutcome.Failed(seedIndex, host, seedLabel, probe)
        }
    }

    fun fallbackToPrimary() {
        ApiHostStore.clearOverride()
    }

    /**
     * Records the current month as dismissed and also clears any override, so the app goes back to
     * the primary host and emergencyDecision returns Ready for the rest of the month.
     */
    fun dismissOffer() {
        val ym: YearMonth = ApiEmergencyDomain.yearMonthNow()
        ApiHostStore.markDismissedForYearMonth(
            ApiHostStore.yearMonthKey(ym.year, ym.monthValue),
        )
        ApiHostStore.clearOverride()
    }
}
