/*
 * Builds two lazily created OkHttp clients that differ only in read timeout, 30 seconds for
 * ordinary calls and 600 for streams. Redirects and connection retries are off, and expectSuccess
 * is false so the API client sees every status itself.
 */
package com.branovio.xuanji.core.network

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.util.concurrent.TimeUnit

internal object HttpEngines {
    val default: HttpClient by lazy { make(30) }
    val streaming: HttpClient by lazy { make(600) }

    private fun make(readSeconds: Long): HttpClient = HttpClient(OkHttp) {
        expectSuccess = false
        followRedirects = false
        engine {
            config {
                followRedirects(false)
                followSslRedirects(false)
                retryOnConnectionFailure(false)
                connectTimeout(30, TimeUnit.SECONDS)
                readTimeout(readSeconds, TimeUnit.SECONDS)
                writeTimeout(30, TimeUnit.SECONDS)
            }
        }
    }
}
