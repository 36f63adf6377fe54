/*
 * Plain JUnit tests of the network layer, with no Robolectric, covering three areas: URL building
 * from a base override, server-sent-event line parsing, and paging and status mapping against a
 * local HttpServer. Each check builds a fresh BranoVioApiClient through client and passes the base
 * as baseUrlOverride; a null override uses the client's own default. The paging test binds port 0
 * so the system picks a free port. It stops the server in finally, so a failed assertion does not
 * leave it listening.
 */
package com.branovio.xuanji.core

import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.BranoVioApiClient
import com.branovio.xuanji.core.network.SseParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkRulesTest {
    private fun client(base: String?) = BranoVioApiClient(Json, baseUrlOverride = base)

    @Test
    fun buildUrlJoinsPathsUnderV1AndRefusesUnsafeOnes() {
        val api = client("http://127.0.0.1:8080/v1/")
        // A leading slash and a leading v1/ segment both end up under the base's single /v1/, so
        // the segment is never doubled; the query string is kept.
        assertEquals("http://127.0.0.1:8080/v1/auth/me", api.buildUrl("/auth/me"))
        assertEquals("http://127.0.0.1:8080/v1/a/b?limit=1", api.buildUrl("v1/a/b?limit=1"))
        // Absolute URLs, scheme-relative paths, dot segments, fragments and the empty path all
        // throw InvalidUrl; each bad value doubles as the assertion message.
        for (bad in listOf("https://evil.example/x", "//host/x", "a/../b", "a#frag", "", "./a")) {
            assertThrows(bad, ApiException.InvalidUrl::class.java) { api.buildUrl(bad) }
        }
        // Each base breaks one rule: non-http scheme, user info, query, empty host, dot segment or
        // empty segment. Such a base leaves the client unconfigured, so buildUrl throws
        // NotConfigured before it looks at the path.
        for (base in listOf("ftp://h/v1", "http://user@h/v1", "http://h/v1?x=1", "http:///v1", "http://h/a/../v1", "http://h//v1")) {
            assertFalse(base, client(base).isConfigured)
            assertThrows(base, ApiException.NotConfigured::class.java) { client(base).buildUrl("auth/me") }
        }
        assertTrue(client(null).isConfigured)
    }

    @Test
    fun sseParserKeepsDataLinesJoinsThemAndEndsOnBlankLine() {
        val parser = SseParser()
        // A leading byte-order mark, event and id fields and comment lines all return null; only
        // data lines are collected.
        assertNull(parser.push("\uFEFFevent: delta"))
        assertNull(parser.push("id: 7"))
        assertNull(parser.push(": comment"))
        assertNull(parser.push("data: {\"a\":"))
        assertNull(parser.push("data:1}"))
        // The blank line closes the event: the two data values, with one space after the colon
        // dropped, are joined by a newline, so "{\"a\":" and "1}" give "{\"a\":\n1}".
        assertEquals("{\"a\":\n1}", parser.push(""))
        // A second blank line with nothing collected emits nothing.
        assertNull(parser.push(""))
        parser.push("data: tail")
        // finish returns data still pending when no closing blank line arrived.
        assertEquals("tail", parser.finish())
        val big = SseParser()
        assertThrows(ApiException.Decoding::class.java) {
            // Three halves of MAX_EVENT_CHARACTERS together pass the limit, so a push throws
            // Decoding before any event is closed.
            repeat(3) { big.push("data: " + "x".repeat(SseParser.MAX_EVENT_CHARACTERS / 2)) }
        }
    }

    @Test
    fun getAllPagesFollowsFullPagesStopsOnARepeatedPageAndValidateMapsStatuses() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/busy") { exchange ->
            exchange.responseHeaders.add("Retry-After", "999999")
            exchange.sendResponseHeaders(429, -1)
            exchange.close()
        }
        server.createContext("/v1/") { exchange ->
            val query = exchange.requestURI.rawQuery
            val offset = query.substringAfter("offset=").toInt()
            // /pages serves 2 full pages then a short one; /loop ignores the offset.
            val first = if (exchange.requestURI.path.endsWith("loop")) 0 else offset
            // With pageSize 2, offsets 0 and 2 return two items each and offset 4 returns one, so
            // the short page ends the walk at i0 through i4.
            val count = if (exchange.requestURI.path.endsWith("pages") && offset >= 4) 1 else 2
            val items = (first until first + count).joinToString(",") { "{\"id\":\"i$it\"}" }
            val body = "{\"success\":true,\"data\":{\"items\":[$items]}}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val api = client("http://127.0.0.1:${server.address.port}/v1")
            val all = runBlocking { api.getAllPages("/pages", "items", null, pageSize = 2) }
            assertEquals(listOf("i0", "i1", "i2", "i3", "i4"), all.map { it["id"].toString().trim('"') })
            // The repeated page is expected to raise InvalidData with reason
            // mo_yan_pagination_loop instead of requesting more pages.
            val loop = assertThrows(ApiException.InvalidData::class.java) {
                runBlocking { api.getAllPages("/loop", "items", null, pageSize = 2) }
            }
            assertEquals("mo_yan_pagination_loop", loop.reason)
            // A 429 with no body maps to Server, which carries the status, the capped retry delay
            // and a localized message.
            val busy = assertThrows(ApiException.Server::class.java) { runBlocking { api.getData("/busy") } }
            assertEquals(429, busy.status)
            assertEquals(86_400L, busy.retryAfterSeconds)
            assertEquals("操作较频繁，请稍后再试", busy.message)
        } finally {
            server.stop(0)
        }
    }
}
