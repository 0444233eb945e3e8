/*
 * Turns software records from three sources into one UI model: the server detail DTO, the server
 * list DTO, and local preview items. The list and preview mappers set only a subset of fields, and
 * the rest keep their defaults. Tags can come from an explicit list or be parsed back out of
 * bracketed intro text. Rating data can be refreshed separately: a RatingState is built from a
 * rating response and copied onto an existing item with withRatingState.
 */
package com.mz.game.domain.model

import androidx.compose.ui.graphics.Color
import com.mz.game.data.remote.dto.SoftwareDetailDto
import com.mz.game.data.remote.dto.SoftwareListItemDto
import com.mz.game.data.remote.dto.SoftwareRatingResponse
import com.mz.game.feature.main.PreviewGameItem

/**
 * Each field has a default (empty strings, empty lists, nulls or zeros), so a mapper with less
 * data can leave a field out. Code that reads these fields should treat an empty value as "not
 * known" rather than as real content.
 */
data class SoftwareDisplayItem(
    val id: String,
    val name: String,
    val rating: Float = 0f,
    val downloadCount: Int = 0,
    val tag: String = "",
    val accentColor: Color = Color(0xFF5C6BC0),
    val packageSize: String = "",
    val packageFileName: String = "",
    val publishDate: String = "",
    val category: String = "",
    val intro: String = "",
    val uploaderName: String = "",
    val uploaderUsername: String = "",
    val uploaderId: String = "",
    val uploaderBio: String = "",
    val uploaderAvatarUrl: String = "",
    val ratingCount: Int = 0,
    val iconUrl: String? = null,
    val previewUrls: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val summary: String = "",
    val fileId: String? = null,
    val categoryId: String = "",
    val iconKey: String = "",
    val previewImageKeys: List<String> = emptyList(),
    val reviewStatus: String? = null,
    val rejectReason: String? = null,
    val userRating: Int? = null,
    val starDistribution: List<Int> = emptyList(),
    val isRatingOverride: Boolean = false,
    val platform: SoftwarePlatform = SoftwarePlatform.PC,
    val platformLabel: String = SoftwarePlatform.PC.label,
    val orientation: SoftwareOrientation = SoftwareOrientation.ADULT
) {
    /**
     * This is an alias for previewUrls. It does no filtering or fallback of its own.
     */
    val displayScreenshots: List<String> get() = previewUrls
    /**
     * If tags is empty, the tags are parsed from intro instead. For example, intro "[RPG][Online]
     * text" with no tags gives ["RPG", "Online"].
     */
    val displayTags: List<String> get() = tags.ifEmpty { extractBracketTags(intro) }

    /**
     * 是否按内容取向公开展示。
     */
    val isPubliclyListed: Boolean get() = orientation.isPubliclyListed

    /**
     * Holds the five rating fields that withRatingState copies onto an item, so the rating can be
     * updated without rebuilding the other fields.
     */
    data class RatingState(
        val rating: Float,
        val ratingCount: Int,
        val userRating: Int?,
        val starDistribution: List<Int>,
        val isOverride: Boolean = false
    ) {
        companion object {
            /**
             * A null starDistribution from the response becomes an empty list, so readers never
             * have to handle null.
             */
            fun fromResponse(response: SoftwareRatingResponse): RatingState = RatingState(
                rating = response.avgRating,
                ratingCount = response.ratingCount,
                userRating = response.userRating,
                starDistribution = response.starDistribution ?: emptyList(),
                isOverride = response.isOverride
            )
        }
    }

    companion object {
        /**
         * packageSize uses the server's preformatted string when there is one; otherwise it
         * formats fileSize, and a missing file gives "0 B". A blank status or rejectReason becomes
         * null, so null means "no review state". When platformLabel is blank, the label of the
         * parsed platform enum is used.
         */
        fun fromDetail(dto: SoftwareDetailDto): SoftwareDisplayItem {
            return SoftwareDisplayItem(
                id = dto.id,
                name = dto.title,
                rating = dto.avgRating,
                downloadCount = dto.downloadCount,
                tag = dto.categoryName,
                category = dto.categoryName,
                packageSize = dto.file?.packageSize ?: formatBytes(dto.file?.fileSize ?: 0L),
                packageFileName = dto.file?.fileName ?: "",
                publishDate = dto.publishDate,
                intro = dto.description,
                uploaderName = dto.uploader?.nickname ?: "",
                uploaderUsername = dto.uploader?.username ?: "",
                uploaderId = dto.uploader?.id ?: "",
                uploaderBio = dto.uploaderBio,
                uploaderAvatarUrl = dto.uploader?.avatarUrl ?: "",
                ratingCount = dto.ratingCount,
                iconUrl = dto.iconUrl,
                previewUrls = dto.previewUrls ?: emptyList(),
                tags = dto.tags ?: emptyList(),
                fileId = dto.fileId,
                categoryId = dto.categoryId,
                iconKey = dto.iconKey,
                previewImageKeys = dto.previewImageKeys ?: emptyList(),
                reviewStatus = dto.status.takeIf { it.isNotBlank() },
                rejectReason = dto.rejectReason.takeIf { it.isNotBlank() },
                userRating = dto.userRating,
                starDistribution = dto.starDistribution ?: emptyList(),
                isRatingOverride = dto.isOverride,
                platform = SoftwarePlatform.fromApiValue(dto.platform),
                platformLabel = dto.platformLabel.ifBlank { SoftwarePlatform.fromApiValue(dto.platform).label },
                orientation = SoftwareOrientation.fromApiValue(dto.contentOrientation)
            )
        }

        /**
         * List items carry no uploader, file or review data, so those fields keep their defaults.
         * intro is rebuilt from the tags as bracketed text. For example, tags ["A", "B"] become
         * "[A][B]", and null tags become "". extractBracketTags can read that format back.
         */
        fun fromListItem(dto: SoftwareListItemDto): SoftwareDisplayItem {
            return SoftwareDisplayItem(
                id = dto.id,
                name = dto.title,
                rating = dto.avgRating,
                downloadCount = dto.downloadCount,
                tag = dto.categoryName,
                category = dto.categoryName,
                packageSize = dto.packageSize,
                publishDate = dto.publishDate,
                intro = dto.tags?.joinToString("][", prefix = "[", postfix = "]") ?: "",
                ratingCount = dto.ratingCount,
                iconUrl = dto.iconUrl,
                previewUrls = dto.previewUrls ?: emptyList(),
                tags = dto.tags ?: emptyList(),
                summary = dto.summary ?: "",
                platform = SoftwarePlatform.fromApiValue(dto.platform),
                platformLabel = dto.platformLabel.ifBlank { SoftwarePlatform.fromApiValue(dto.platform).label },
                orientation = SoftwareOrientation.fromApiValue(dto.contentOrientation)
            )
        }

        /**
         * The id gets a "preview-" prefix, so preview id 3 becomes "preview-3". Tags are parsed
         * from the preview's intro. platform and orientation stay at their defaults, PC and ADULT.
         */
        fun fromPreview(item: PreviewGameItem): SoftwareDisplayItem {
            return SoftwareDisplayItem(
                id = "preview-${item.id}",
                name = item.name,
                rating = item.rating,
                downloadCount = item.downloadCount,
                tag = item.tag,
                accentColor = item.accentColor,
                packageSize = item.packageSize,
                publishDate = item.publishDate,
                category = item.category,
                intro = item.intro,
                uploaderName = item.uploaderName,
                uploaderUsername = item.uploaderUsername,
                ratingCount = item.ratingCount,
                tags = extractBracketTags(item.intro)
            )
        }

        /** 仅保留可公开展示的条目。 */
        fun publiclyListed(items: List<SoftwareDisplayItem>): List<SoftwareDisplayItem> =
            items.filter { it.isPubliclyListed }

        /**
         * Captures each run of one or more non-] characters between "[" and "]". Empty "[]" pairs
         * are skipped. For "[a[b]", the result is "a[b".
         */
        private fun extractBracketTags(intro: String): List<String> {
            return Regex("""\[([^\]]+)]""").findAll(intro).map { it.groupValues[1] }.toList()
        }

        /**
         * Uses binary thresholds. For example, 1_572_864 gives "1.50 MB", 2048 gives "2.0 KB", and
         * 500 gives "500 B". String.format uses the default locale, so the decimal separator can
         * differ between devices.
         */
        private fun formatBytes(bytes: Long): String = when {
            bytes >= 1_048_576L -> "%.2f MB".format(bytes / 1_048_576.0)
            bytes >= 1024L -> "%.1f KB".format(bytes / 1024.0)
            else -> "$bytes B"
        }
    }

    /**
     * Returns a copy in which only the rating fields are replaced; every other field is carried
     * over unchanged.
     */
    fun withRatingState(state: RatingState): SoftwareDisplayItem = copy(
        rating = state.rating,
        ratingCount = state.ratingCount,
        userRating = state.userRating,
        starDistribution = state.starDistribution,
        isRatingOverride = state.isOverride
    )
}
