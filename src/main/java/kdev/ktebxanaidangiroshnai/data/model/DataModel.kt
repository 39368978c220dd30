/*
 * Adds an optional link and book id to BaseModel's id and title.
 */
package kdev.ktebxanaidangiroshnai.data.model

class DataModel(
    soundId: Int,
    soundTitle: String,
     val link: String? = null,
    val bookId: Int? = null
) : BaseModel(soundId, soundTitle){
}
