/*
 * Checks that a chart payload has each module's minimum fields before it is used. It returns the
 * same object, or throws ApiException.InvalidData naming the module title. The helpers return 0 or
 * false for absent or wrongly typed fields, so malformed data fails the check instead of raising a
 * cast error.
 */
package com.branovio.xuanji.features.divination

import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.network.ApiException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object ChartResultValidator {
    @Throws(ApiException.InvalidData::class)
    fun requireValid(module: DivinationModule, data: JsonObject): JsonObject {
        val ok = when (module) {
            // For example, 11 palaces or a blank soul makes ok false.
            DivinationModule.ZIWEI -> data.arraySize("palaces") >= 12 && data.hasText("soul")
            DivinationModule.BAZI -> data.objectSize("pillars") >= 4 && data.hasText("day_master")
            DivinationModule.QIMEN -> data.arraySize("palaces") >= 8 && data.hasText("dun_type")
            // hasScalar also accepts a JSON null, since JsonNull is a JsonPrimitive.
            DivinationModule.TAIYI -> data.hasText("taiyi_gong") && data.hasScalar("host_cal") &&
                data.hasScalar("guest_cal")
            // These must be JSON objects; an array here counts as size 0 and fails.
            DivinationModule.LIUREN -> data.objectSize("三传") >= 3 && data.objectSize("四课") >= 4
            DivinationModule.LIUYAO -> data.objectSize("primary_hexagram") > 0 &&
                data.objectSize("changed_hexagram") > 0
            DivinationModule.QIZHENG -> data.objectSize("stars") >= 7 && data.objectSize("houses") >= 12
        }
        if (!ok) throw ApiException.InvalidData("${module.title}返回的数据不完整，请稍后重试")
        return data
    }
    // JSON 数组长度；键不存在或非数组返回 0
    private fun JsonObject.arraySize(key: String): Int = (this[key] as? JsonArray)?.size ?: 0
    // JSON 对象键数；非对象返回 0
    private fun JsonObject.objectSize(key: String): Int = (this[key] as? JsonObject)?.size ?: 0
    // 字段是非空文本
    private fun JsonObject.hasText(key: String): Boolean = (this[key] as? JsonPrimitive)?.content?.isNotBlank() == true
    // 字段是标量（JsonPrimitive）
    private fun JsonObject.hasScalar(key: String): Boolean = this[key] is JsonPrimitive
}
