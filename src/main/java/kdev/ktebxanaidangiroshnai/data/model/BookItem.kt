/*
 * Gson model for a book entry. title, titleKu and url may be null, and the 0 defaults apply to
 * Kotlin constructor calls.
 */
package kdev.ktebxanaidangiroshnai.data.model

import com.google.gson.annotations.SerializedName

data class BookItem(
    @SerializedName("id")
    val id: Int,
    @SerializedName("cat_id")
    val catId: Int,
    @SerializedName("title")
    val title: String?,
    @SerializedName("title_ku")
    val titleKu: String?,
    @SerializedName("sort")
    val sort: Int = 0,
    @SerializedName("date_published")
    val date_published: Int = 0,
    @SerializedName("url")
    val url: String?
)
