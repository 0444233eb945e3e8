/*
 * Turns an optional AppSponsorStatus into the sponsor settings the app uses, returning a disabled,
 * empty config when the status is missing or off.
 */
package com.mz.game.data.remote.dto

data class AppSponsorConfig(
    val enabled: Boolean = false,
    val title: String = "",
    val message: String = "",
    val link: String = "",
    val imageUrl: String = "",
    val downloadInterval: Int = 5
) {
    val linkLabel: String get() = "前往支持"

    /**
     * False whenever the config is disabled, even if text or an image URL is set.
     */
    val hasContent: Boolean get() = enabled && (
        title.isNotBlank() || message.isNotBlank() || link.isNotBlank() || imageUrl.isNotBlank()
    )

    companion object {
        fun fromStatus(status: AppSponsorStatus?): AppSponsorConfig {
            if (status == null || !status.enabled) return AppSponsorConfig()
            return AppSponsorConfig(
                enabled = true,
                title = status.title,
                message = status.message,
                link = status.link,
                imageUrl = status.imageUrl,
                downloadInterval = status.downloadInterval.coerceAtLeast(1)
            )
        }
    }
}
