// Stand-in for the app's backend (every call under /v1/), a small working replacement that runs on
// this machine: the JDK's HttpServer on 127.0.0.1. It keeps what it is given in memory and answers
// from it. Each area of the app adds its calls in a <Area>Routes.kt file beside this one.
// Run alone: mvn -q test-compile exec:java (see README); tests start it in-process (StandInServer.shared()).
package com.branovio.xuanji.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StandInServer(port: Int) {
    class User(val id: Long, val email: String, var password: String, var status: String = "active") {
        /** Per-user documents that the routes keep, keyed by name (identity, birth profile, …). */
        val documents = ConcurrentHashMap<String, JsonElement>()
    }

    /** One request: the path below /v1, its query, the JSON body if any, the regex groups, the caller. */
    class Call(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val body: JsonObject?,
        val groups: List<String>,
        val user: User?,
        val token: String?,
    )

    sealed class Reply {
        class Body(val status: Int, val text: String, val headers: Map<String, String> = emptyMap()) : Reply()
        /** A text/event-stream: the writer sends each event and flushes. */
        class Stream(val write: (OutputStream) -> Unit) : Reply()
    }

    private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handle: (Call) -> Reply)

    private val routes = mutableListOf<Route>()
    private val http: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val users = ConcurrentHashMap<String, User>()
    val tokens = ConcurrentHashMap<String, User>()
    /** What the stand-in "mailed": the latest e-mail code or link per address (also printed to its log). */
    val mailbox = ConcurrentHashMap<String, String>()
    private val ids = AtomicLong(1000)
    val port: Int get() = http.address.port

    init {
        authRoutes()
        archiveRoutes()
        accountRoutes()
        xuanjiziRoutes()
        divinationRoutes()
        http.executor = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
        http.createContext("/v1/") { exchange -> serve(exchange) }
    }

    fun nextId(): Long = ids.incrementAndGet()

    fun route(method: String, pattern: String, auth: Boolean = true, handle: (Call) -> Reply) {
        routes += Route(method, Regex(pattern), auth, handle)
    }

    fun mail(address: String, text: String) {
        mailbox[address.lowercase()] = text
        println("[stand-in] mail to $address: $text")
    }

    fun start(): StandInServer = apply { http.start() }

    fun stop() = http.stop(0)

    private fun serve(exchange: HttpExchange) {
        try {
            val uri: URI = exchange.requestURI
            val path = uri.rawPath.removePrefix("/v1")
            val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                val (k, v) = it.split('=', limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val text = exchange.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) null else JSON.parseToJsonElement(text) as? JsonObject
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            val user = token?.let { tokens[it] }
            println("[stand-in] ${exchange.requestMethod} $path")
            val methodMatches = routes.filter { it.pattern.matches(path) }
            val route = methodMatches.firstOrNull { it.method == exchange.requestMethod }
            val reply = when {
                methodMatches.isEmpty() -> error(404, "no such call")
                route == null -> error(405, "method not allowed")
                route.auth && user == null -> error(401, "unauthorized")
                else -> route.handle(Call(exchange.requestMethod, path, query, body, route.pattern.matchEntire(path)!!.groupValues.drop(1), user, token))
            }
            when (reply) {
                is Reply.Body -> {
                    val bytes = reply.text.encodeToByteArray()
                    exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                    reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
                    exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                    exchange.responseBody.use { it.write(bytes) }
                }
                is Reply.Stream -> {
                    exchange.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
                    exchange.sendResponseHeaders(200, 0)
                    exchange.responseBody.use { reply.write(it) }
                }
            }
        } catch (e: Exception) {
            println("[stand-in] ${exchange.requestMethod} ${exchange.requestURI}: $e")
            runCatching { exchange.sendResponseHeaders(500, -1) }
        } finally {
            exchange.close()
        }
    }

    companion object {
        val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        fun ok(data: JsonElement): Reply = Reply.Body(200, buildJsonObject { put("success", true); put("data", data) }.toString())
        fun raw(value: JsonElement, status: Int = 200): Reply = Reply.Body(status, value.toString())
        fun error(status: Int, message: String, headers: Map<String, String> = emptyMap()): Reply =
            Reply.Body(status, buildJsonObject { put("success", false); put("error", message) }.toString(), headers)

        fun JsonObject?.str(key: String): String = (this?.get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content.orEmpty()

        /** The port of a base URL such as http://127.0.0.1:18080/v1. */
        fun portOf(baseUrl: String): Int = URI(baseUrl).port

        @Volatile private var running: StandInServer? = null

        /** One server per test JVM, on the port of the app's base-URL setting. */
        @JvmStatic
        @Synchronized
        fun shared(baseUrl: String): StandInServer = running ?: try {
            StandInServer(portOf(baseUrl)).start().also { running = it }
        } catch (e: BindException) {
            throw IllegalStateException("port of $baseUrl is taken: stop the other stand-in first", e)
        }

        /** Runs the stand-in alone: args[0] or -Dbranovio.standin.port, default 18080. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: System.getProperty("branovio.standin.port", "18080").toInt()
            StandInServer(port).start()
            println("[stand-in] serving http://127.0.0.1:$port/v1")
            Thread.currentThread().join()
        }
    }
}
