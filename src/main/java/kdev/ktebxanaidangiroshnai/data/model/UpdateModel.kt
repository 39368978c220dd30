/*
 * Wraps an update reply: a success flag, a SettingsModel, and optional lists of categories and of
 * UpdatedItem entries for audio books, PDF books and tracks.
 */
package kdev.ktebxanaidangiroshnai.data.model

import com.google.gson.annotations.SerializedName

data class UpdateModel(
    @field:SerializedName("success") var isSuccess: Boolean = false,
    @field:SerializedName("settings") var settingsModel: SettingsModel,
    @field:SerializedName("category") var category: ArrayList<CategoryItem>?,
    @field:SerializedName("audio_books") var updatedAudioBooks: ArrayList<UpdatedItem>?,
    @field:SerializedName("pdf_books") var updatedPdfBooks: ArrayList<UpdatedItem>?,
    @field:SerializedName("tracks") var updatedTracks: ArrayList<UpdatedItem>?
)
