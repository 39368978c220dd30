/*
 * Request body sent by Api.getData. Gson writes each property under its @SerializedName key, so
 * renaming a Kotlin property leaves the JSON unchanged. Only type has a default, 1; every other
 * value must be supplied.
 */
package kdev.ktebxanaidangiroshnai.data.model

import com.google.gson.annotations.SerializedName

data class AnalyticData(
    @SerializedName("played_items")
    val playedItems: ArrayList<PlayedItem>,
    @SerializedName("app_count")
    val appCount: Int,
    @SerializedName("device_hash")
    val deviceHash: String,
    @SerializedName("last_update_time")
    val lastUpdateTime: Int,
    @SerializedName("last_category_update")
    val lastCategoryUpdate: Int,
    @SerializedName("last_audio_book")
    val lastAudioBookId: Int,
    @SerializedName("last_audio_track")
    val lastAudioTrackId: Int,
    @SerializedName("last_pdf")
    val lastPdfId: Int,
    @SerializedName("type")
    val type: Int = 1,
    @SerializedName("manufacture")
    val manufacture: String,
    @SerializedName("version")
    val version: String,
    @SerializedName("app_version")
    val appVersion: Int
)
