// A small local replacement for the app's catalogue server, used by the tests and the start command.
// The app reaches it through the JVM's proxy settings (see useProxy), so requests arrive with an
// absolute URI such as "http://api-host.example/app/api/roshnai_v2/update.php"; routing looks only
// at the end of the path, whatever the host.
package kdev.ktebxanaidangiroshnai.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

/*
 * Catalogue format (stubs/server/catalogue.json); times are unix seconds:
 *   category_time  when the categories last changed
 *   categories     [{id, main, sound, book, sort, title, title_ku, deleted}]
 *   audio_books    [{id, cat_id, title, title_ku, sort, date_published, changed, deleted}]
 *   tracks         [{id, book_id, title, title_ku, sort, url, changed, deleted}]
 *   pdf_books      [{id, cat_id, title, title_ku, sort, date_published, url, changed, deleted}]
 * A row is sent as it is, less changed and deleted, plus action (1 new, 2 changed, 3 deleted).
 */
class CatalogueServer(catalogueJson: String = File("stubs/server/catalogue.json").readText()) {

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val filesDir = File("stubs/server/files")
    @Volatile
    private var catalogue: JsonObject = parse(catalogueJson)
    private var server: HttpServer? = null
    private var savedProxy: List<String?>? = null

    /** When false, update.php answers {"success":false}. */
    @Volatile
    var success = true

    /** Port the server listens on, valid after start(). */
    var port = 0
        private set

    /** (id, times) pairs from played_items. */
    val playedItems: MutableList<Pair<Int, Int>> = CopyOnWriteArrayList()
    val appCounts: MutableList<Int> = CopyOnWriteArrayList()
    val noteIds: MutableList<String> = CopyOnWriteArrayList()
    /** One line per request: method and path, e.g. "POST /app/api/roshnai_v2/update.php". */
    val requests: MutableList<String> = CopyOnWriteArrayList()

    fun start(): CatalogueServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                println("catalogue-server: error ${e.message}")
                try {
                    exchange.sendResponseHeaders(500, -1)
                } catch (ignored: Exception) {
                }
            } finally {
                exchange.close()
            }
        }
        s.start()
        server = s
        port = s.address.port
        println("catalogue-server: listening on 127.0.0.1:$port")
        return this
    }

    /** Stops the server and puts back the proxy properties that useProxy replaced. */
    fun stop() {
        server?.stop(0)
        server = null
        savedProxy?.let {
            restore("http.proxyHost", it[0])
            restore("http.proxyPort", it[1])
            restore("http.nonProxyHosts", it[2])
        }
        savedProxy = null
    }

    /** Sends the JVM's plain http traffic through this server, so the app's fixed hosts reach it. */
    fun useProxy() {
        if (savedProxy == null) {
            savedProxy = listOf(
                System.getProperty("http.proxyHost"),
                System.getProperty("http.proxyPort"),
                System.getProperty("http.nonProxyHosts")
            )
        }
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        System.clearProperty("http.nonProxyHosts")
    }

    /** Replaces the catalogue, for a later sync. */
    fun setCatalogue(json: String) {
        catalogue = parse(json)
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path ?: ""
        requests.add("$method $path")
        val status = when {
            path.endsWith("/update.php") -> update(exchange)
            path.endsWith("/analytic_noti.php") -> notification(exchange)
            path.contains("/files/") -> file(exchange, path.substringAfterLast("/files/"))
            else -> {
                exchange.sendResponseHeaders(404, -1)
                404
            }
        }
        println("catalogue-server: $method ${exchange.requestURI} -> $status")
    }

    private fun update(exchange: HttpExchange): Int {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = parse(body)
        request.getAsJsonArray("played_items")?.forEach {
            val item = it.asJsonObject
            playedItems.add(Pair(int(item, "id"), int(item, "times")))
        }
        if (request.has("app_count")) appCounts.add(int(request, "app_count"))

        val response = JsonObject()
        if (!success) {
            response.addProperty("success", false)
            return sendJson(exchange, response)
        }
        val cat = catalogue
        val lastUpdate = int(request, "last_update_time")
        val full = lastUpdate == 0
        val categoryTime = int(cat, "category_time")

        var newest = 0
        for (table in listOf("audio_books", "tracks", "pdf_books")) {
            rows(cat, table).forEach { newest = maxOf(newest, int(it, "changed")) }
        }
        val settings = JsonObject()
        settings.addProperty("last_update", newest)
        settings.addProperty("last_cat_update", categoryTime)
        settings.addProperty("type", if (full) "full_update" else "update")
        response.addProperty("success", true)
        response.add("settings", settings)

        // A full update makes the app empty its category table too, so categories always go with it.
        if (full || int(request, "last_category_update") < categoryTime) {
            val categories = JsonArray()
            rows(cat, "categories").filter { !bool(it, "deleted") }.forEach { categories.add(strip(it)) }
            response.add("category", categories)
        }
        response.add("audio_books", changes(cat, "audio_books", full, lastUpdate, int(request, "last_audio_book")))
        response.add("pdf_books", changes(cat, "pdf_books", full, lastUpdate, int(request, "last_pdf")))
        response.add("tracks", changes(cat, "tracks", full, lastUpdate, int(request, "last_audio_track")))
        return sendJson(exchange, response)
    }

    /** Rows changed after lastUpdate or newer than the client's last id, each with its action. */
    private fun changes(cat: JsonObject, table: String, full: Boolean, lastUpdate: Int, lastId: Int): JsonArray {
        val out = JsonArray()
        for (row in rows(cat, table)) {
            val id = int(row, "id")
            val deleted = bool(row, "deleted")
            val action = when {
                full -> if (deleted) continue else 1
                id > lastId -> if (deleted) continue else 1
                deleted -> if (int(row, "changed") > lastUpdate) 3 else continue
                int(row, "changed") > lastUpdate -> 2
                else -> continue
            }
            val item = strip(row)
            item.addProperty("action", action)
            out.add(item)
        }
        return out
    }

    private fun notification(exchange: HttpExchange): Int {
        val query = exchange.requestURI.rawQuery ?: ""
        for (pair in query.split("&")) {
            val parts = pair.split("=", limit = 2)
            if (parts.size == 2 && parts[0] == "note_id") noteIds.add(URLDecoder.decode(parts[1], "UTF-8"))
        }
        // "{}" rather than an empty body: Retrofit before 2.6 hands Unit to Gson, which fails on empty input.
        return sendJson(exchange, JsonObject())
    }

    private fun file(exchange: HttpExchange, name: String): Int {
        val f = File(filesDir, name)
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return 404
        }
        val type = when (f.extension.lowercase()) {
            "pdf" -> "application/pdf"
            "wav" -> "audio/wav"
            else -> "application/octet-stream"
        }
        val bytes = f.readBytes()
        exchange.responseHeaders.set("Content-Type", type)
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.set("Content-Length", bytes.size.toString())
            exchange.sendResponseHeaders(200, -1)
        } else {
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
        return 200
    }

    private fun sendJson(exchange: HttpExchange, json: JsonObject): Int {
        val bytes = gson.toJson(json).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
        return 200
    }

    private fun parse(json: String): JsonObject =
        gson.fromJson(json, JsonElement::class.java)?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    private fun rows(cat: JsonObject, table: String): List<JsonObject> =
        cat.getAsJsonArray(table)?.map { it.asJsonObject } ?: emptyList()

    private fun strip(row: JsonObject): JsonObject {
        val copy = row.deepCopy()
        copy.remove("changed")
        copy.remove("deleted")
        return copy
    }

    private fun int(obj: JsonObject, key: String): Int {
        val e = obj.get(key)
        return if (e == null || e.isJsonNull) 0 else e.asInt
    }

    private fun bool(obj: JsonObject, key: String): Boolean {
        val e = obj.get(key)
        return e != null && !e.isJsonNull && e.asBoolean
    }

    private fun restore(key: String, value: String?) {
        if (value == null) System.clearProperty(key) else System.setProperty(key, value)
    }
}
