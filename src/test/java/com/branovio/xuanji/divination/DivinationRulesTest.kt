/*
 * Checks the divination form and result rules as plain calls, with no screen. payload refuses
 * incomplete input with the text the form shows, and normalizedTime refuses a time that falls in a
 * daylight-saving gap. withLocation moves the birth time to the picked place's zone, BoardJson.str
 * formats numbers, and ChartResultValidator refuses a chart that lacks fields.
 */
package com.branovio.xuanji.divination

import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.core.network.ApiException
import com.branovio.xuanji.features.divination.CastFormState
import com.branovio.xuanji.features.divination.ChartResultValidator
import com.branovio.xuanji.features.divination.City
import com.branovio.xuanji.features.divination.DateTimeDraft
import com.branovio.xuanji.features.divination.normalizedTime
import com.branovio.xuanji.features.divination.payload
import com.branovio.xuanji.features.divination.withLocation
import com.branovio.xuanji.features.divination.board.BoardJson
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class DivinationRulesTest {
    /**
     * Requires block to throw IllegalArgumentException, failing the test otherwise, and returns
     * its message so each rule is checked by its exact wording.
     */
    private fun message(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message

    @Test
    fun formRulesRejectIncompleteInputAndTimesFollowThePlace() {
        val form = CastFormState()
        assertEquals("请填写出生日期和时间", message { form.payload(DivinationModule.BAZI, emptyList()) })
        // A date without a time fails with its own message, separate from the one for the empty
        // form above.
        assertEquals("请补全日期和时间", message { form.copy(dateTimeDraft = DateTimeDraft("2024-01-01", "")).payload(DivinationModule.QIMEN, emptyList()) })
        // In manual casting LIUYAO needs all of its lines, so a list of three values is refused.
        assertEquals("手动起卦须完成六爻", message { form.copy(question = "问", castMethod = "manual").payload(DivinationModule.LIUYAO, listOf(7, 8, 9)) })
        // New York clocks jump from 02:00 to 03:00 that night, so 02:30 has no offset to pick.
        assertEquals("该时间处于夏令时切换，请填写明确的时区偏移", message { normalizedTime("2024-03-10T02:30:00", "America/New_York") })

        // A picked place sets zone, coordinates and the stored City, and keeps the wall-clock time.
        val tokyo = City("东京", "日本", 139.6917, 35.6895, "Asia/Tokyo")
        // The birth time starts at 08:30+08:00, and the Tokyo payload writes 08:30+09:00: the wall
        // clock stays and the instant moves one hour earlier.
        val moved = form.copy(birth = "1990-03-07T08:30:00+08:00").withLocation(tokyo)
        assertEquals(tokyo, moved.location)
        val body = moved.payload(DivinationModule.QIZHENG, emptyList())
        assertEquals("1990-03-07T08:30:00+09:00", body["birth_datetime"]!!.jsonPrimitive.content)
        assertEquals(35.6895, body["latitude"]!!.jsonPrimitive.content.toDouble(), 1e-9)
        assertFalse("target_year" in body)
    }

    @Test
    fun boardsKeepFractionsAndTheValidatorRefusesPartialCharts() {
        val payload = FlexValue(buildJsonObject { put("a", 2.5); put("b", 3.0); put("c", JsonPrimitive("7")) })
        // A fraction keeps its decimals, a whole double such as 3.0 loses its .0, and a string
        // primitive comes back as its content.
        assertEquals("2.5", BoardJson.str(payload, "a"))
        assertEquals("3", BoardJson.str(payload, "b"))
        assertEquals("7", BoardJson.str(payload, "c"))
        val partial = buildJsonObject { put("day_master", "甲") }
        // A BAZI result holding only day_master is refused as InvalidData, with a message that
        // names the module.
        val e = assertThrows(ApiException.InvalidData::class.java) { ChartResultValidator.requireValid(DivinationModule.BAZI, partial) }
        assertEquals("四柱八字返回的数据不完整，请稍后重试", e.message)
    }
}
