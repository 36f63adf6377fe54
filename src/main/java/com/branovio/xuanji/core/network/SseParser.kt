/*
 * Assembles server-sent event data from single lines. Each data: field is buffered, and a blank
 * line or finish joins the buffered values with newlines and resets the buffer. Other fields are
 * ignored, and a byte-order mark on the very first line is stripped.
 */
package com.branovio.xuanji.core.network

class SseParser {
    private val dataLines = mutableListOf<String>()
    private var characterCount = 0
    private var firstLine = true

    @Throws(ApiException.Decoding::class)
    fun push(line: String): String? {
        val normalizedLine = if (firstLine) line.removePrefix("\uFEFF") else line
        firstLine = false
        if (normalizedLine.isEmpty()) return finish()
        if (normalizedLine.startsWith("data:")) {
            val value = normalizedLine.removePrefix("data:").removePrefix(" ")
            // The +1 counts the joining newline, so the cap bounds the whole joined event rather
            // than any single line.
            characterCount += value.length + 1
            if (characterCount > MAX_EVENT_CHARACTERS) throw ApiException.Decoding
            dataLines += value
        }
        return null
    }

    fun finish(): String? {
        if (dataLines.isEmpty()) return null
        val event = dataLines.joinToString("\n")
        dataLines.clear()
        characterCount = 0
        return event
    }

    companion object {
        const val MAX_EVENT_CHARACTERS = 2 * 1024 * 1024
    }
}
