/*
 * Describes one changed record in an update reply along with an integer action code; every field
 * except id and action is nullable.
 */
package kdev.ktebxanaidangiroshnai.data.model

import com.google.gson.annotations.SerializedName

/**
 * UpdateModel uses this one type for its audio book, PDF book and track lists.
 */
data class UpdatedItem(
    @field:SerializedName("id") val id: Int,
    @field:SerializedName("action") val action: Int,
    @field:SerializedName("cat_id") val catId: Int?,
    @field:SerializedName("title") val title: String?,
    @field:SerializedName("title_ku") val titleKu: String?,
    @field:SerializedName("sort") val sort: Int?,
    @field:SerializedName("date_published") val date_published: Int?,
    @field:SerializedName("book_id") val bookId: Int?,
    @field:SerializedName("url") val url: String?
)
