/*
 * Wraps one software detail DTO as a single cached payload.
 */
package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.SoftwareDetailDto

data class CachedSoftwareDetailPayload(
    val item: SoftwareDetailDto,
)
