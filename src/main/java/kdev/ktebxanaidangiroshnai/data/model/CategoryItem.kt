/*
 * Gson model for a category entry. main, sound and book are plain integers, and either title may
 * be null.
 */
package kdev.ktebxanaidangiroshnai.data.model

import com.google.gson.annotations.SerializedName

data class CategoryItem(
    @SerializedName("id")
    val id: Int,
    @SerializedName("main")
    val main: Int,
    @SerializedName("sound")
    val sound: Int,
    @SerializedName("book")
    val book: Int,
    @SerializedName("sort")
    val sort: Int = 0,
    @SerializedName("title")
    val title: String?,
    @SerializedName("title_ku")
    val titleKu: String?
)
