/*
 * Wraps Gson in a process-wide object for turning values into JSON and back. Each public method
 * calls getInstance first, so the gson field is set before the non-null assertions use it.
 * getPostJson extends a serialized object with a nested login block.
 */
package kdev.ktebxanaidangiroshnai.util.networking

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

object JsonParser {
    private var builder: GsonBuilder? = null
    private var gson: Gson? = null

    /**
     * A new builder is made only when either field is null, but gson is rebuilt from the builder
     * on every call.
     */
    fun getInstance() {
        if (builder == null || gson == null) {
            builder = GsonBuilder()
        }
        gson = builder!!.create()
    }

    fun getJsonString(value: Any): String {
        getInstance()
        return gson!!.toJson(value)
    }

    /**
     * Any parse failure returns null instead of throwing, and the caller must cast the result to
     * the wanted type.
     */
    fun getObject(json: String, type: Class<*>): Any? {
        getInstance()
        return try {
            gson!!.fromJson(json, type)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * With null loginInfo the object is serialized unchanged. Otherwise loginInfo needs at least
     * three entries, and value must serialize to a JSON object to take the "Login" field.
     */
    fun getPostJson(value: Any, loginInfo: Array<String>?): String {
        getInstance()
        if (loginInfo == null) {
            return gson!!.toJson(value)
        }
        // For example, a value serializing to {"a":1} with loginInfo ["s","d","u"] becomes
        // {"a":1,"Login":{"Session":"s","Device":"d","UserId":"u"}}.
        val element = gson!!.toJsonTree(value)
        val loginObject = JsonObject()
        loginObject.asJsonObject.addProperty("Session", loginInfo[0])
        loginObject.asJsonObject.addProperty("Device", loginInfo[1])
        loginObject.asJsonObject.addProperty("UserId", loginInfo[2])
        element.asJsonObject.add("Login", loginObject)
        return try {
            // If writing the tree fails, the caller gets the empty object "{}" instead of an
            // exception.
            gson!!.toJson(element)
        } catch (e: Exception) {
            "{}"
        }
    }

    /**
     * Gson's asJsonObject throws IllegalStateException when the value does not serialize to a JSON
     * object.
     */
    fun getJsonObject(value: Any): JsonObject {
        getInstance()
        val element = gson!!.toJsonTree(value)
        return element.asJsonObject
    }
}
