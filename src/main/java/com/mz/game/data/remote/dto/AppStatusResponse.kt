/*
 * Holds the app status reply; every field has a default, so a reply built without values has
 * success false and null sections.
 */
package com.mz.game.data.remote.dto

data class AppStatusResponse(
    val success: Boolean = false,
    val software: AppSoftwareStatus? = null,
    val announcement: AppAnnouncementStatus? = null,
    val version: AppVersionStatus? = null,
    val attestation: AppAttestationStatus? = null,
    val sponsor: AppSponsorStatus? = null,
    val dongman: AppDongmanStatus? = null,
    val updatedAt: Long = 0L,
    val error: String? = null,
)
