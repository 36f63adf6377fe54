package com.branovio.xuanji.features.xuanjizi

import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.core.network.text
import kotlinx.serialization.json.JsonObject

/** Throws when the event's job, session or trace id disagrees with the one the request was made for. */
@Throws(ApiException.Decoding::class)
internal fun validateAnswerEventIdentity(event: JsonObject, jobId: String?, sessionId: String, traceId: String?) {
    val eventJob = event.text("job_id").takeIf(String::isNotBlank)
    val eventSession = event.text("session_id").takeIf(String::isNotBlank)
    val eventTrace = event.answerTraceId()
    // Job and trace ids are compared only when both sides have one, but session whenever the event
    // carries one. An id absent from the event never fails.
    val mismatch = jobId != null && eventJob != null && jobId != eventJob ||
        eventSession != null && sessionId != eventSession ||
        traceId != null && eventTrace != null && traceId != eventTrace
    if (mismatch) throw ApiException.Decoding
}
