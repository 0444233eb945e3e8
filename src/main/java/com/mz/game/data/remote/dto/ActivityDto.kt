/*
 * Describes one activity as read by Gson: display text and images, a goal with its type, counts
 * and optional topic, overall and per-item progress, eligibility and join state, an optional start
 * and end time, and a sort key.
 */
package com.mz.game.data.remote.dto

import com.google.gson.annotations.SerializedName

data class ActivityDto(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    @SerializedName("iconUrl") val iconUrl: String = "",
    @SerializedName("popupImageUrl") val popupImageUrl: String = "",
    @SerializedName("goalType") val goalType: String = "",
    @SerializedName("goalTypeLabel") val goalTypeLabel: String = "",
    @SerializedName("goalCount") val goalCount: Int = 1,
    @SerializedName("goalPostCount") val goalPostCount: Int = 1,
    @SerializedName("goalTopicId") val goalTopicId: String? = null,
    @SerializedName("goalTopicName") val goalTopicName: String = "",
    val progress: Int = 0,
    @SerializedName("progressUpload") val progressUpload: Int = 0,
    @SerializedName("progressHotPost") val progressHotPost: Int = 0,
    @SerializedName("progressDetails") val progressDetails: List<ActivityProgressItemDto> = emptyList(),
    @SerializedName("progressHint") val progressHint: String = "",
    val eligible: Boolean = false,
    val joined: Boolean = false,
    @SerializedName("startAt") val startAt: Long? = null,
    @SerializedName("endAt") val endAt: Long? = null,
    @SerializedName("sortOrder") val sortOrder: Int = 0
)
