/*
 * Entry in AnalyticData.playedItems that pairs an id with a play count.
 */
package kdev.ktebxanaidangiroshnai.data.model

import com.google.gson.annotations.SerializedName

data class PlayedItem(
    @SerializedName("id")
    val id:Int,
    @SerializedName("times")
    val playedTimes:Int
)
