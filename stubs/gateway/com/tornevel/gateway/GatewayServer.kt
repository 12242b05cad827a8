// Replacement for the app's gateway server (ServiceImpl.BASE_URL, every RescueApi call), for WeChat's
// sign-in web API (under /wechat) and for the dashcam's HTTP file access (under /dashcam). Plain JVM:
// JDK HttpServer on 127.0.0.1, Gson for JSON. Uploaded files are served back under /files.
package com.tornevel.gateway

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class GatewayServer(seed: File, private val cardDir: File? = null) {
    private val backend = Backend(Seed.load(seed))
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the base URL, ending in "/". */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { serve(it) }
        backend.base = "http://127.0.0.1:${s.address.port}/"
        pool = Executors.newFixedThreadPool(4).also { s.executor = it }
        s.start()
        server = s
        return backend.base
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** The last SMS code sent to this number, whatever its purpose. */
    fun smsCode(mobile: String): String? = backend.smsCode(mobile)

    /** The messages sent to every user (the seed's at start); a test may replace them, e.g. with none. */
    internal var messages: List<SeedMessage>
        get() = backend.messages
        set(value) { backend.messages = value }

    @Volatile
    private var lastHeaders: Headers? = null

    /** A header of the last API request, as it reached the server. */
    fun lastHeader(name: String): String? = lastHeaders?.getFirst(name)

    /** How many push bindings (RescueApi.bindPush) were made. */
    val pushBindings: Int get() = backend.pushBindings()

    /** The push client ids bound to the user, in the order of binding; a client id belongs to the last user bound with it. */
    fun pushIdsOf(userId: String): List<String?> = backend.pushIdsOf(userId)

    private fun serve(ex: HttpExchange) {
        try {
            val segs = ex.requestURI.rawPath.split("/").filter { it.isNotEmpty() }.map { decode(it.replace("+", "%2B")) }
            val query = params(ex.requestURI.rawQuery)
            when (segs.firstOrNull()) {
                "dashcam" -> card(segs.drop(1))?.let { sendFile(ex, it) } ?: notFound(ex)
                "files" -> backend.upload(segs.getOrNull(1))?.let { send(ex, 200, type(it.name, it.bytes), it.bytes) } ?: notFound(ex)
                "img" -> backend.picture(segs.getOrNull(1), segs.getOrNull(2))?.let { send(ex, 200, "image/png", it) } ?: notFound(ex)
                "web" -> send(ex, 200, "text/html; charset=utf-8", page(segs.drop(1).joinToString("/"), query))
                "wechat" -> json(ex, backend.wechat(segs.drop(1).joinToString("/"), query))
                else -> json(ex, api(ex, segs, query))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, segs: List<String>, query: Map<String, String>): Map<String, Any?> {
        lastHeaders = ex.requestHeaders
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = ex.requestBody.readBytes()
        val form = if (type.startsWith("application/x-www-form-urlencoded")) params(String(body, Charsets.UTF_8)) else emptyMap()
        val parts = if (type.startsWith("multipart/")) multipart(body, type) else emptyMap()
        val call = Call(ex.requestMethod.uppercase(), segs, query, form, parts, ex.requestHeaders.getFirst("Access-Token"))
        return try {
            envelope(null, "0", "success", backend.api(call))
        } catch (f: Fail) {
            envelope(f.errorCode, f.code, f.message, null)
        } catch (e: Exception) {
            e.printStackTrace()
            envelope(500, "E500", "服务器错误", null)
        }
    }

    private fun envelope(errorCode: Int?, code: String, msg: String?, data: Any?) = linkedMapOf(
        "errorCode" to errorCode, "errorMsg" to if (errorCode == null) null else msg, "code" to code, "msg" to msg, "data" to data
    )

    /** A file of the dashcam's card folder, never outside it. */
    private fun card(rel: List<String>): File? {
        val dir = cardDir?.canonicalFile ?: return null
        val f = File(dir, rel.joinToString(File.separator)).canonicalFile
        return f.takeIf { it.isFile && it.path.startsWith(dir.path + File.separator) }
    }

    /** The page behind an insurance or green-traveler URL: it shows the values the URL carries. */
    private fun page(name: String, query: Map<String, String>): ByteArray {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(name)}</title></head><body><h1>${esc(name)}</h1><dl>" +
                query.entries.joinToString("") { "<dt>${esc(it.key)}</dt><dd>${esc(it.value)}</dd>" } + "</dl></body></html>")
            .toByteArray(Charsets.UTF_8)
    }

    private fun type(name: String, bytes: ByteArray?) = URLConnection.guessContentTypeFromName(name)
        ?: bytes?.let { URLConnection.guessContentTypeFromStream(it.inputStream()) }
        ?: if (name.endsWith(".mp4", true)) "video/mp4" else "application/octet-stream"

    private fun json(ex: HttpExchange, value: Any) = send(ex, 200, "application/json; charset=utf-8", gson.toJson(value).toByteArray(Charsets.UTF_8))

    private fun notFound(ex: HttpExchange) = send(ex, 404, "text/plain", "not found".toByteArray())

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", bytes.size.toString())
            ex.sendResponseHeaders(status, -1)
            return
        }
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun sendFile(ex: HttpExchange, file: File) {
        ex.responseHeaders.set("Content-Type", type(file.name, null))
        val length = file.length()
        if (ex.requestMethod == "HEAD") ex.responseHeaders.set("Content-Length", length.toString())
        ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD" || length == 0L) -1 else length)
        if (ex.requestMethod != "HEAD") file.inputStream().use { it.copyTo(ex.responseBody) }
    }

    private fun decode(s: String): String = URLDecoder.decode(s, "UTF-8")

    private fun params(text: String?): Map<String, String> = text.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore("=")) to decode(it.substringAfter("=", "")) }

    private fun multipart(body: ByteArray, type: String): Map<String, Part> {
        val boundary = type.substringAfter("boundary=", "").substringBefore(";").trim('"')
        if (boundary.isEmpty()) return emptyMap()
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val parts = HashMap<String, Part>()
        var pos = find(body, delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size + 2
            val next = find(body, delim, start)
            if (next < 0) break
            val part = body.copyOfRange(start, (next - 2).coerceAtLeast(start))
            val split = find(part, "\r\n\r\n".toByteArray(), 0)
            if (split >= 0) {
                val head = String(part, 0, split, Charsets.UTF_8)
                val name = Regex("\\bname=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (name != null) parts[name] = Part(file, part.copyOfRange(split + 4, part.size))
            }
            pos = next
        }
        return parts
    }

    private fun find(data: ByteArray, what: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - what.size) {
            for (j in what.indices) if (data[i + j] != what[j]) continue@outer
            return i
        }
        return -1
    }
}

/** args: [seed file (default stubs/gateway/seed.json), card folder (optional), port (optional, default any)]. */
fun main(args: Array<String>) {
    val server = GatewayServer(File(args.getOrElse(0) { "stubs/gateway/seed.json" }), args.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let(::File))
    println(server.start(args.getOrNull(2)?.toInt() ?: 0))
    Thread.currentThread().join()
}
