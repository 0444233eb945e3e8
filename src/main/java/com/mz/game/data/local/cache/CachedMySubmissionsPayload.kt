/*
 * Wraps cached submission details and maps them to domain submissions on demand, keeping their
 * order.
 */
package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.SoftwareDetailDto
import com.mz.game.domain.model.MySoftwareSubmission

/** 我提交的资源列表缓存 payload。 */
data class CachedMySubmissionsPayload(val items: List<SoftwareDetailDto>) {
    fun toDomain(): List<MySoftwareSubmission> = items.map { MySoftwareSubmission.fromDetail(it) }
}
