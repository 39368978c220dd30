/*
 * Maps the JSON settings keys last_update, last_cat_update and type onto Kotlin fields through
 * Gson.
 */
package kdev.ktebxanaidangiroshnai.data.model

import com.google.gson.annotations.SerializedName

data class SettingsModel(
    @field:SerializedName("last_update") val lastUpdate: Int,
    @field:SerializedName("last_cat_update") val lastCatUpdate: Int,

    @field:SerializedName("type") val type: String

)
