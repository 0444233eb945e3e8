/*
 * Collects download counts while sponsorship is enabled and sets the donation dialog flag at each
 * positive multiple of the interval.
 */
package com.mz.game.feature.main

import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.AppSponsorConfig
import com.mz.game.download.DownloadSponsorTracker

internal suspend fun MainShellDonationPrompt(
    sponsorConfig: AppSponsorConfig,
    showDownloadDonationDialog: MutableState<Boolean>,
) {
    if (!sponsorConfig.enabled) return
    DownloadSponsorTracker.downloadCountEvents.collect { count ->
        val interval = sponsorConfig.downloadInterval.coerceAtLeast(1)
        // An interval of 3 fires at counts 3, 6 and 9; the floor of 1 prevents modulo by zero.
        if (count > 0 && count % interval == 0) {
            showDownloadDonationDialog.value = true
        }
    }
}
