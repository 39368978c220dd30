/*
 * Holds a Gson-mapped reply whose JSON "success" flag becomes isSuccess.
 */
package kdev.ktebxanaidangiroshnai.data.model

import com.google.gson.annotations.SerializedName

data class ServerResponse(
    @field:SerializedName("success") val isSuccess: Boolean
)
