package com.mz.game.data.local.cache

import com.mz.game.data.remote.dto.AppAttestationStatus
import com.mz.game.data.remote.dto.AppStatus

/**
 * 服务端应用状态的缓存 payload，附带配置更新时间与证书校验结果。
 */
data class CachedAppStatusPayload(
    val status: AppStatus,
    val configUpdatedAt: Long = 0,
    val attestation: AppAttestationStatus? = null
)
