/*
 * Supplies OkHttp's default certificate pinner, which holds no pins.
 */
package com.mz.game.data.remote

import okhttp3.CertificatePinner

/**
 * 证书锁定：当前与 [CertificatePinner.DEFAULT] 等价。
 */
object MzCertificatePinner {
    fun create(): CertificatePinner = CertificatePinner.DEFAULT
}
