/*
 * Describes one track that belongs to a book, mapped from JSON by Gson; only id and bookId are
 * non-null, and every other field may be absent.
 */
package kdev.ktebxanaidangiroshnai.data.model

import com.google.gson.annotations.SerializedName

data class Track(
        @field:SerializedName("id") val id: Int,
        @field:SerializedName("book_id") val bookId: Int,
        @field:SerializedName("title") val title: String?,
        @field:SerializedName("title_ku") val titleKu: String?,
        @field:SerializedName("date_published") val date_published: Int?,
        @field:SerializedName("url") val url: String?,
        @field:SerializedName("sort") val sort: Int?
)
