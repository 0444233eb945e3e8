/*
 * Bundles credit state, policy and usage entries; credit and policy stay null when absent.
 */
package com.mz.game.data.remote.dto

data class AiCreditResponse(
    val success: Boolean = false,
    val credit: AiCreditDto? = null,
    val policy: AiCreditPolicyDto? = null,
    val usage: List<AiUsageEntryDto> = emptyList(),
    val error: String? = null,
)
