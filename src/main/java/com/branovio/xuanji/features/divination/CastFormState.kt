package com.branovio.xuanji.features.divination

import kotlinx.serialization.Serializable

/**
 * 占卜表单的全部状态。所有字段都有默认值，序列化时等于默认值的字段可省略，反序列化时缺失的字段补回默认值。
 */
@Serializable
data class CastFormState(
    val timezone: String = "Asia/Shanghai",
    val dateTimeDraft: DateTimeDraft = DateTimeDraft(),
    val useJieqi: Boolean = false,
    val applyEot: Boolean = true,
    /** 空字符串 = 未填。 */
    val birth: String = "",
    val target: String = "",
    val gender: String = "male",
    val question: String = "",
    val questionType: String = "其他",
    val city: String = "",
    val location: City? = null,
    val longitude: String = "",
    val latitude: String = "",
    val method: String = "",
    val chartType: String = "natal",
    val targetYear: String = "",
    val targetMonth: String = "",
    val contextType: String = "general",
    val jiStyle: String = "0",
    val taiyiMethod: String = "0",
    val nianming: String = "",
    val xingnian: String = "",
    val guirenFormula: String = "jiawugeng",
    val guirenMode: String = "auto",
    val tianpanMode: String = "day",
    /** 装卦方式，默认 `coin`。 */
    val castMethod: String = "coin",
    val subjectScope: String = "unattributed",
    val subjectId: String = "",
    val subjectName: String = "",
    val subjectType: String = "other",
    val dateDraft: DateTimeDraft = DateTimeDraft(),
    val date: String = "",
    val choice: String = "",
    val name: String = "",
    val selectedYear: String = "",
    val primaryEnabled: Boolean = false,
    val secondaryEnabled: Boolean = false,
    val note: String = "",
    val monthValue: String = "",
    val detail: String = "",
)
