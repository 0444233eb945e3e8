/*
 * Holds one of the user's own software submissions. The data comes from a SoftwareDetailDto
 * through fromDetail and is turned into a SoftwareDisplayItem through toDisplayItem, so shared
 * display code can render it. Missing nested DTO parts become empty values, and platform and
 * orientation are parsed from raw API values.
 */
package com.mz.game.domain.model

import com.mz.game.data.remote.dto.SoftwareDetailDto

data class MySoftwareSubmission(
    val id: String,
    val title: String,
    val categoryName: String,
    val iconUrl: String?,
    val status: String,
    val rejectReason: String,
    val downloadCount: Int,
    val publishDate: String,
    val description: String,
    val tags: List<String> = emptyList(),
    val previewUrls: List<String> = emptyList(),
    val uploaderBio: String = "",
    val packageSize: String = "",
    val uploaderId: String = "",
    val platform: SoftwarePlatform = SoftwarePlatform.PC,
    val platformLabel: String = SoftwarePlatform.PC.label,
    val orientation: SoftwareOrientation = SoftwareOrientation.ADULT
) {
    /**
     * Maps the three known status codes to Chinese labels; any other code, including an empty one,
     * is shown as it is.
     */
    val statusLabel: String
        get() = when (status) {
            "pending" -> "待审核"
            "rejected" -> "未通过"
            "approved" -> "已通过"
            else -> status
        }

    /**
     * reviewStatus gets the raw status code, not statusLabel, so code that consumes it must
     * compare against the API codes.
     */
    fun toDisplayItem(): SoftwareDisplayItem {
        // The display item's tag field is filled with categoryName, so both show the same text.
        return SoftwareDisplayItem(
            id = id,
            name = title,
            intro = description,
            category = categoryName,
            uploaderId = uploaderId,
            uploaderBio = uploaderBio,
            iconUrl = iconUrl,
            previewUrls = previewUrls,
            tags = tags,
            tag = categoryName,
            packageSize = packageSize,
            downloadCount = downloadCount,
            publishDate = publishDate,
            reviewStatus = status,
            rejectReason = rejectReason,
            platform = platform,
            platformLabel = platformLabel,
            orientation = orientation
        )
    }

    companion object {
        /**
         * A null tag or preview list becomes an empty list, and a null file or uploader leaves
         * packageSize or uploaderId as an empty string, so the model holds no nulls there apart
         * from iconUrl.
         */
        fun fromDetail(dto: SoftwareDetailDto): MySoftwareSubmission = MySoftwareSubmission(
            id = dto.id,
            title = dto.title,
            categoryName = dto.categoryName,
            iconUrl = dto.iconUrl,
            status = dto.status,
            rejectReason = dto.rejectReason,
            downloadCount = dto.downloadCount,
            publishDate = dto.publishDate,
            description = dto.description,
            tags = dto.tags.orEmpty(),
            previewUrls = dto.previewUrls.orEmpty(),
            uploaderBio = dto.uploaderBio,
            packageSize = dto.file?.packageSize.orEmpty(),
            uploaderId = dto.uploader?.id.orEmpty(),
            platform = SoftwarePlatform.fromApiValue(dto.platform),
            // Fall back to the platform's own label when the API sends none
            platformLabel = dto.platformLabel.ifBlank {
                // The fallback parses the same API value as the platform field, so the label
                // always matches the stored platform. A whitespace-only label also counts as
                // blank.
                SoftwarePlatform.fromApiValue(dto.platform).label
            },
            orientation = SoftwareOrientation.fromApiValue(dto.contentOrientation)
        )
    }
}
