/*
 * Wraps a Ktor client around one JSON backend. Every request passes through buildUrl, which
 * refuses to run unless the base URL passes isConfigured and the caller's path is a plain relative
 * path. It then goes through execute, which sets JSON headers and an optional bearer token, and
 * through validate, which turns non-2xx statuses into ApiException values. The typed calls decode
 * the whole body with a serializer, the *Data calls unwrap a success/data envelope by hand,
 * getAllPages walks offset pages, and streamEvents feeds a server-sent event body line by line
 * through SseParser.
 */
package com.branovio.xuanji.core.network

import io.ktor.client.HttpClient
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

class BranoVioApiClient(
    val json: Json,
    private val client: HttpClient = HttpEngines.default,
    private val baseUrlOverride: String? = null,
) {
    /**
     * Trailing slashes are trimmed so buildUrl can append path pieces without producing a double
     * slash.
     */
    val baseUrl: String
        get() = (baseUrlOverride ?: "https://api.backend.example/v1").trimEnd('/')

    // Only a plain http(s) origin with a clean path counts as a usable base URL.
    val isConfigured: Boolean
        get() = try {
            val uri = URI(baseUrl)
            val path = uri.rawPath.orEmpty().trimEnd('/')
            val segments = path.split('/').filter { it.isNotEmpty() }
            // Requiring rawPath == path rejects percent-encoded paths, so an escaped dot segment
            // cannot slip past the segment checks. Any URI parse failure lands in the catch and
            // counts as not configured.
            uri.scheme in setOf("http", "https") &&
                !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                (uri.port == -1 || uri.port in 1..65535) &&
                uri.rawPath == uri.path &&
                !path.contains("//") &&
                segments.none { it == "." || it == ".." } &&
                segments.count { it == "" } <= 1 &&
                (!segments.contains("") || segments.last() == "")
        } catch (_: Throwable) {
            false
        }

    fun buildUrl(path: String): String {
        if (!isConfigured) throw ApiException.NotConfigured
        val endpoint = try {
            URI(path)
        } catch (_: Throwable) {
            throw ApiException.InvalidUrl
        }
        // Only a bare relative path with an optional query is allowed, so a caller's path can
        // never change the scheme or host or smuggle in encoded characters.
        if (
            endpoint.isAbsolute ||
            endpoint.rawAuthority != null ||
            endpoint.rawFragment != null ||
            endpoint.rawPath != endpoint.path ||
            endpoint.rawPath.orEmpty().contains("//")
        ) {
            throw ApiException.InvalidUrl
        }
        // Leading slashes and one v1/ prefix are dropped, so "profile", "/profile" and
        // "/v1/profile" all name the same endpoint.
        val endpointPath = endpoint.rawPath.orEmpty().trimStart('/').removePrefix("v1/")
        if (
            endpointPath.isEmpty() ||
            endpointPath.startsWith(".") ||
            endpointPath.split('/').any { it == "." || it == ".." }
        ) {
            throw ApiException.InvalidUrl
        }
        // The base loses any /v1 suffix and gets it back here, so bases with or without /v1 agree.
        // For example, the path "/v1/me?x=1" becomes base + "/v1/me?x=1".
        return "${baseUrl.removeSuffix("/v1")}/v1/$endpointPath${endpoint.rawQuery?.let { "?$it" }.orEmpty()}"
    }

    suspend fun <T> post(
        path: String,
        body: JsonElement?,
        serializer: KSerializer<T>,
        token: String? = null,
    ): T = decode(execute(path, HttpMethod.Post, body, token), serializer)

    suspend fun <T> get(
        path: String,
        serializer: KSerializer<T>,
        token: String? = null,
    ): T = decode(execute(path, HttpMethod.Get, null, token), serializer)

    suspend fun <T> patch(
        path: String,
        body: JsonElement?,
        serializer: KSerializer<T>,
        token: String? = null,
    ): T = decode(execute(path, HttpMethod.Patch, body, token), serializer)

    /**
     * Returns the validated response without reading a body, because a successful delete may have
     * nothing to decode.
     */
    suspend fun delete(path: String, token: String? = null): HttpResponse =
        execute(path, HttpMethod.Delete, null, token)

    suspend fun postData(
        path: String,
        body: JsonObject,
        token: String? = null,
        longRunning: Boolean = false,
    ): JsonObject {
        // The longRunning flag switches to the client with the 600-second read timeout. The body
        // must be an object whose success is literally true and whose data is an object, and
        // anything else is reported as Decoding.
        val root = parseObject(execute(path, HttpMethod.Post, body, token, longRunning))
        if ((root["success"] as? JsonPrimitive)?.booleanOrNull != true) throw ApiException.Decoding
        return root["data"] as? JsonObject ?: throw ApiException.Decoding
    }

    suspend fun putData(path: String, body: JsonObject, token: String? = null): JsonObject {
        val root = parseObject(execute(path, HttpMethod.Put, body, token))
        if ((root["success"] as? JsonPrimitive)?.booleanOrNull != true) throw ApiException.Decoding
        return root["data"] as? JsonObject ?: throw ApiException.Decoding
    }

    suspend fun getData(path: String, token: String? = null): JsonObject {
        val root = parseObject(execute(path, HttpMethod.Get, null, token))
        if ((root["success"] as? JsonPrimitive)?.booleanOrNull != true) throw ApiException.Decoding
        return root["data"] as? JsonObject ?: throw ApiException.Decoding
    }

    suspend fun getAllPages(
        path: String,
        key: String,
        token: String?,
        pageSize: Int = 100,
    ): List<JsonObject> {
        val items = mutableListOf<JsonObject>()
        val seen = mutableSetOf<String>()
        // The paging parameters join an existing query with & instead of starting a second ?.
        val separator = if ('?' in path) '&' else '?'
        var offset = 0
        while (true) {
            val data = getData("$path${separator}limit=$pageSize&offset=$offset", token)
            val page = data[key] as? JsonArray ?: throw ApiException.Decoding
            // An empty page ends the walk, so a first empty page returns an empty list.
            if (page.isEmpty()) return items
            val values = page.map { it as? JsonObject ?: throw ApiException.Decoding }
            // A repeated first id means the server keeps returning the same page.
            val pageId = values.first().text("id")
                .ifBlank { values.first().text("session_id") }
            // A first item with neither id nor session_id also throws, since without a key the
            // loop check is impossible.
            if (pageId.isBlank() || !seen.add(pageId)) {
                throw ApiException.InvalidData("mo_yan_pagination_loop")
            }
            items += values
            offset += values.size
            // A short page is taken as the last one. With pageSize 100, pages of 100 and then 40
            // items return 140 items after two requests, and the offset moves 0 to 100.
            if (page.size != pageSize) return items
        }
    }

    /**
     * The flow is cold, so the request is made only when the flow is collected, and it always uses
     * the long-timeout client. A null body makes it a GET, and otherwise the body is POSTed as
     * JSON.
     */
    fun streamEvents(
        path: String,
        body: JsonObject? = null,
        token: String,
    ): Flow<JsonObject> = flow {
        HttpEngines.streaming.prepareRequest(buildUrl(path)) {
            method = if (body == null) HttpMethod.Get else HttpMethod.Post
            accept(ContentType.Text.EventStream)
            bearerAuth(token)
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
        }.execute { response ->
            validate(response, path)
            val parser = SseParser()
            val channel = response.bodyAsChannel()
            while (true) {
                // The line limit matches the parser's per-event cap, so a single huge line cannot
                // be buffered without bound. A null line means the stream ended.
                val line = channel.readUTF8Line(limit = SseParser.MAX_EVENT_CHARACTERS) ?: break
                val data = parser.push(line) ?: continue
                // A "[DONE]" event stops reading and is not emitted.
                if (data == "[DONE]") break
                emit(
                    try {
                        json.parseToJsonElement(data).jsonObject
                    } catch (_: Throwable) {
                        throw ApiException.Decoding
                    },
                )
            }
            // An event that was not closed by a blank line before the stream ended is flushed
            // here, unless it is the "[DONE]" marker.
            parser.finish()?.takeIf { it != "[DONE]" }?.let {
                emit(
                    try {
                        json.parseToJsonElement(it).jsonObject
                    } catch (_: Throwable) {
                        throw ApiException.Decoding
                    },
                )
            }
        }
    }

    private suspend fun execute(
        path: String,
        method: HttpMethod,
        body: JsonElement?,
        token: String?,
        longRunning: Boolean = false,
    ): HttpResponse {
        // Both clients have expectSuccess off, so an error status comes back as a response and
        // validate decides what to throw.
        val targetClient = if (longRunning) HttpEngines.streaming else client
        val response = targetClient.request(buildUrl(path)) {
            this.method = method
            accept(ContentType.Application.Json)
            token?.let { bearerAuth(it) }
            if (body != null) {
                contentType(ContentType.Application.Json)
                setBody(body.toString())
            }
        }
        validate(response, path)
        return response
    }

    private suspend fun <T> decode(response: HttpResponse, serializer: KSerializer<T>): T {
        val text = response.bodyAsText()
        // A blank body is reported as EmptyResponse rather than Decoding so callers can tell the
        // two apart.
        if (text.isBlank()) throw ApiException.EmptyResponse
        return try {
            json.decodeFromString(serializer, text)
        } catch (_: Throwable) {
            throw ApiException.Decoding
        }
    }

    private suspend fun parseObject(response: HttpResponse): JsonObject =
        try {
            json.parseToJsonElement(response.bodyAsText()).jsonObject
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            throw ApiException.Decoding
        }

    internal suspend fun validate(response: HttpResponse, path: String) {
        if (response.status.value == 401) {
            // A 401 from the login endpoint means wrong credentials, not an expired session. For
            // example, "/v1/auth/login?x=1" reduces to "auth/login".
            if (path.substringBefore('?').trim('/').removePrefix("v1/") == "auth/login") {
                throw ApiException.InvalidCredentials
            }
            throw ApiException.Unauthorized
        }
        if (response.status.isSuccess()) return
        val phrase = when (response.status.value) {
            429 -> "操作较频繁，请稍后再试"
            409 -> "记录已存在或已被修改，请刷新后重试"
            404 -> "记录不存在或已删除"
            403 -> "暂时无法使用此功能，请检查账号状态"
            402 -> "当前可用额度不足，请前往网页版查看账户"
            // Statuses not listed here, such as 500, get a null phrase, so Server falls back to
            // its default message.
            422, 400 -> "请检查填写的内容后重试"
            else -> null
        }
        throw ApiException.Server(
            response.status.value,
            phrase,
            response.headers["Retry-After"]?.toLongOrNull()?.coerceIn(0, 86_400),
        )
    }
}
