/*
 * Turns the server's status response into one non-null status object and derives flags from it for
 * announcements and browsing. fromResponse fills every missing section with a default that leaves
 * the app enabled, and defaultEnabled gives that same enabled, empty state when there is no
 * response.
 */
package com.mz.game.data.remote.dto

data class AppStatus(
    val softwareEnabled: Boolean,
    val softwareBrowseEnabled: Boolean,
    val softwareDisabledReason: String,
    val announcementTitle: String,
    val announcementContent: String,
    val announcementForceShow: Boolean,
    val announcementLink: String,
    val announcementLinkHint: String,
    val requiredVersion: String,
    val latestVersion: String,
    val forceUpdate: Boolean,
    val optionalUpdate: Boolean,
    val updateContent: String,
    val updateLink: String,
    val sponsor: AppSponsorConfig,
    val dongmanApiHost: String = "",
    val dongmanPlayEndpoint: String = "",
    val configUpdatedAt: Long
) {
    val hasAnnouncement: Boolean
        get() = announcementTitle.isNotBlank() || announcementContent.isNotBlank()
    /**
     * Together with shouldShowAfterLogin, this splits announcements by announcementForceShow, so
     * at most one of the two is true, and both are false while the software is disabled.
     */
    val shouldShowForceAnnouncement: Boolean
        get() = softwareEnabled && hasAnnouncement && announcementForceShow
    val shouldShowAfterLogin: Boolean
        get() = softwareEnabled && hasAnnouncement && !announcementForceShow
    val isBrowseAllowed: Boolean
        get() = softwareEnabled && softwareBrowseEnabled

    companion object {
        /**
         * Status with everything enabled, all text fields empty, no update flags and
         * configUpdatedAt of 0L.
         */
        fun defaultEnabled(): AppStatus = AppStatus(
            softwareEnabled = true,
            softwareBrowseEnabled = true,
            softwareDisabledReason = "",
            announcementTitle = "",
            announcementContent = "",
            announcementForceShow = false,
            announcementLink = "",
            announcementLinkHint = "",
            requiredVersion = "",
            latestVersion = "",
            forceUpdate = false,
            optionalUpdate = false,
            updateContent = "",
            updateLink = "",
            sponsor = AppSponsorConfig(),
            configUpdatedAt = 0L
        )

        /**
         * A missing software section counts as enabled and browsable, and missing text becomes
         * empty. Only the version and dongman strings are trimmed.
         */
        fun fromResponse(response: AppStatusResponse): AppStatus = AppStatus(
            softwareEnabled = response.software?.enabled ?: true,
            softwareBrowseEnabled = response.software?.browseEnabled ?: true,
            softwareDisabledReason = response.software?.disabledReason ?: "",
            announcementTitle = response.announcement?.title ?: "",
            announcementContent = response.announcement?.content ?: "",
            announcementForceShow = response.announcement?.forceShow ?: false,
            announcementLink = response.announcement?.link ?: "",
            announcementLinkHint = response.announcement?.linkHint ?: "",
            requiredVersion = response.version?.required?.trim().orEmpty(),
            latestVersion = (response.version?.latest ?: "").trim().ifBlank {
                (response.version?.required ?: "").trim()
            },
            forceUpdate = response.version?.forceUpdate ?: false,
            optionalUpdate = response.version?.optionalUpdate ?: false,
            updateContent = response.version?.updateContent ?: "",
            updateLink = response.version?.updateLink ?: "",
            sponsor = AppSponsorConfig.fromStatus(response.sponsor),
            dongmanApiHost = response.dongman?.apiHost?.trim().orEmpty(),
            dongmanPlayEndpoint = response.dongman?.playEndpoint?.trim().orEmpty(),
            configUpdatedAt = response.updatedAt
        )
    }
}
