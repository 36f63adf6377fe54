// Stand-in server: the seven chart calls of the 占算 tab. Bazi's pillars, and the 干支 every other
// chart starts from, come from cn.6tail:lunar; the rest of each chart is a plain structural
// stand-in derived from the request (its time, place and options), shaped as the app's boards read it.
// Each chart cast is kept in memory per caller.
package com.branovio.xuanji.stub

import com.branovio.xuanji.stub.StandInServer.Companion.error
import com.branovio.xuanji.stub.StandInServer.Companion.ok
import com.branovio.xuanji.stub.StandInServer.Companion.str
import com.nlf.calendar.Lunar
import com.nlf.calendar.Solar
import java.security.SecureRandom
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Every chart cast, per caller ("guest" or the user's e-mail), newest last: the path and the chart's JSON text. */
val castCharts = ConcurrentHashMap<String, MutableList<Pair<String, String>>>()

private val random = SecureRandom()
private val BRANCHES = listOf("子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥")
private val STEMS = listOf("甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸")
private val ELEMENT = mapOf(
    '甲' to "木", '乙' to "木", '丙' to "火", '丁' to "火", '戊' to "土", '己' to "土", '庚' to "金", '辛' to "金", '壬' to "水", '癸' to "水",
    '寅' to "木", '卯' to "木", '巳' to "火", '午' to "火", '辰' to "土", '戌' to "土", '丑' to "土", '未' to "土",
    '申' to "金", '酉' to "金", '亥' to "水", '子' to "水",
)

/** The wall-clock time of an ISO offset date-time, as lunar's Lunar. */
private fun lunarOf(text: String): Pair<OffsetDateTime, Lunar> {
    val time = OffsetDateTime.parse(text)
    return time to Solar.fromYmdHms(time.year, time.monthValue, time.dayOfMonth, time.hour, time.minute, time.second).lunar
}

private fun Lunar.fourPillars() = buildJsonObject {
    val e = eightChar
    put("year", e.year); put("month", e.month); put("day", e.day); put("hour", e.time); put("xunkong", dayXunKong)
}

fun StandInServer.divinationRoutes() {
    fun chart(path: String, build: (JsonObject) -> JsonObject) = route("POST", path, auth = false) { call ->
        val body = call.body ?: return@route error(400, "missing body")
        val data = try {
            build(body)
        } catch (e: Exception) {
            println("[stand-in] $path: $e")
            return@route error(422, "invalid chart request")
        }
        castCharts.getOrPut(call.user?.email ?: "guest") { CopyOnWriteArrayList() } += path to data.toString()
        ok(data)
    }
    chart("/bazi/calculate", ::bazi)
    chart("/ziwei/calculate", ::ziwei)
    chart("/qizheng/calculate", ::qizheng)
    chart("/qimen/calculate", ::qimen)
    chart("/taiyi/enhanced", ::taiyi)
    chart("/liuren/enhanced", ::liuren)
    chart("/liuyao/cast", ::liuyao)
}

private fun bazi(body: JsonObject): JsonObject {
    val (time, lunar) = lunarOf(body.str("birth_datetime"))
    val e = lunar.eightChar
    val keys = listOf("year", "month", "day", "hour")
    val pillars = listOf(e.year, e.month, e.day, e.time)
    val hidden = listOf(e.yearHideGan, e.monthHideGan, e.dayHideGan, e.timeHideGan)
    val yun = e.getYun(if (body.str("gender") == "female") 0 else 1)
    val targetYear = body.str("target_year").toIntOrNull() ?: time.year
    return buildJsonObject {
        put("birth_datetime", body.str("birth_datetime"))
        put("zodiac", lunar.yearShengXiao)
        put("day_master", e.dayGan)
        putJsonObject("pillars") { keys.forEachIndexed { i, k -> put(k, pillars[i]) } }
        putJsonObject("ten_gods_cn") {
            put("年干", e.yearShiShenGan); put("月干", e.monthShiShenGan); put("日干", "日主"); put("时干", e.timeShiShenGan)
        }
        putJsonObject("hidden_stems") {
            keys.forEachIndexed { i, k ->
                putJsonArray(k) { hidden[i].forEach { add(buildJsonObject { put("stem", it); put("element", ELEMENT[it[0]].orEmpty()) }) } }
            }
        }
        putJsonObject("nayin") { put("year", e.yearNaYin); put("month", e.monthNaYin); put("day", e.dayNaYin); put("hour", e.timeNaYin) }
        putJsonObject("element_score") {
            val chars = pillars.joinToString("")
            listOf("木", "火", "土", "金", "水").forEach { el -> put(el, chars.count { ELEMENT[it] == el }) }
        }
        put("dayun_start_age", yun.startYear)
        put("dayun_start_months", yun.startMonth)
        put("dayun_forward", yun.isForward)
        putJsonArray("dayun") {
            yun.daYun.filter { it.index > 0 }.forEach { d ->
                add(buildJsonObject {
                    put("index", d.index); put("ganzhi", d.ganZhi); put("start_age", d.startAge); put("end_age", d.endAge)
                })
            }
        }
        putJsonArray("liunian") {
            (targetYear until targetYear + 5).forEach { y ->
                add(buildJsonObject { put("year", y); put("ganzhi", Solar.fromYmd(y, 7, 1).lunar.yearInGanZhiExact) })
            }
        }
        putJsonArray("shensha") {
            add(buildJsonObject { put("name", "空亡"); put("location", lunar.dayXunKong); put("type", "凶") })
        }
    }
}

private val PALACES = listOf("命宫", "兄弟", "夫妻", "子女", "财帛", "疾厄", "迁移", "交友", "官禄", "田宅", "福德", "父母")
private val MAJORS = listOf("紫微", "天机", "太阳", "武曲", "天同", "廉贞", "天府", "太阴", "贪狼", "巨门", "天相", "天梁", "七杀", "破军")
private val SIHUA = mapOf(
    "甲" to listOf("廉贞", "破军", "武曲", "太阳"), "乙" to listOf("天机", "天梁", "紫微", "太阴"),
    "丙" to listOf("天同", "天机", "文昌", "廉贞"), "丁" to listOf("太阴", "天同", "天机", "巨门"),
    "戊" to listOf("贪狼", "太阴", "右弼", "天机"), "己" to listOf("武曲", "贪狼", "天梁", "文曲"),
    "庚" to listOf("太阳", "武曲", "太阴", "天同"), "辛" to listOf("巨门", "太阳", "文曲", "文昌"),
    "壬" to listOf("天梁", "紫微", "左辅", "武曲"), "癸" to listOf("破军", "巨门", "太阴", "贪狼"),
)

private fun ziwei(body: JsonObject): JsonObject {
    val (_, lunar) = lunarOf(body.str("birth_datetime"))
    val month = kotlin.math.abs(lunar.month)
    val hour = lunar.timeZhiIndex
    // 命宫: from 寅 forward by the lunar month, back by the hour branch. Palace stems by 五虎遁.
    val ming = Math.floorMod(2 + month - 1 - hour, 12)
    val yearStem = lunar.yearGanIndex
    val stemOf = { branch: Int -> STEMS[Math.floorMod((yearStem % 5) * 2 + 2 + Math.floorMod(branch - 2, 12), 10)] }
    val mutagens = SIHUA.getValue(STEMS[yearStem]).zip(listOf("禄", "权", "科", "忌")).toMap()
    val method = body.str("method").ifBlank { "sanhe" }
    val chartType = body.str("chart_type").ifBlank { "natal" }
    val palaces = (0 until 12).map { i ->
        val branch = Math.floorMod(ming - i, 12)
        // Stand-in star placement: the majors walk the palaces from the lunar day.
        val majors = MAJORS.filterIndexed { s, _ -> Math.floorMod(lunar.day + s * 5, 12) == branch }
        buildJsonObject {
            put("palace_id", i)
            put("name", PALACES[i])
            put("branch", BRANCHES[branch])
            put("stem_branch", stemOf(branch) + BRANCHES[branch])
            put("is_body_palace", branch == Math.floorMod(2 + month - 1 + hour, 12))
            putJsonArray("decadal_range") { add(2 + i * 10); add(11 + i * 10) }
            putJsonArray("major_stars") {
                majors.forEach { add(buildJsonObject { put("name", it); put("brightness", "旺"); put("mutagen", mutagens[it].orEmpty()) }) }
            }
            putJsonArray("minor_stars") {}
            putJsonArray("adjective_stars") {}
        }
    }
    val soulPalace = palaces[0]["major_stars"]!!.jsonArray.firstOrNull()
    return buildJsonObject {
        put("birth_datetime", body.str("birth_datetime"))
        put("gender", body.str("gender"))
        put("soul", (soulPalace as? JsonObject)?.str("name")?.ifBlank { null } ?: "贪狼")
        // 身主 follows the birth year's branch: 子午 火星, 丑未 天相, 寅申 天梁, 卯酉 天同, 辰戌 文昌, 巳亥 天机.
        put("body", listOf("火星", "天相", "天梁", "天同", "文昌", "天机")[lunar.yearZhiIndex % 6])
        put("five_elements_class", listOf("水二局", "木三局", "金四局", "土五局", "火六局")[Math.floorMod(yearStem + ming, 5)])
        put("chinese_date", "${lunar.yearInGanZhi} ${lunar.monthInGanZhi} ${lunar.dayInGanZhi} ${lunar.timeInGanZhi}")
        put("lunar_date", "${lunar.monthInChinese}月${lunar.dayInChinese}")
        put("zodiac", lunar.yearShengXiao)
        put("method_name", mapOf("sanhe" to "三合派", "feixing" to "飞星派", "sihua" to "四化派")[method] ?: method)
        put("chart_type_name", mapOf("natal" to "本命盘", "decadal" to "大限盘", "annual" to "流年盘", "monthly" to "流月盘")[chartType] ?: chartType)
        put("palaces", JsonArray(palaces))
        putJsonArray("sihua") {
            mutagens.forEach { (star, kind) -> add(buildJsonObject { put("star", star); put("mutagen", kind) }) }
        }
        if (method != "sanhe") putJsonObject("fei_xing") {
            putJsonArray("flights") {
                add(buildJsonObject {
                    put("from_palace", "命宫"); put("to_palace", PALACES[Math.floorMod(hour, 12)]); put("stem", stemOf(ming))
                    put("star", MAJORS[Math.floorMod(lunar.day, 14)]); put("hua_type", "禄"); put("is_self_hua", hour == 0)
                })
            }
        }
        putJsonArray("patterns") {
            add(buildJsonObject { put("name", "${PALACES[0]}${BRANCHES[ming]}"); put("description", "命宫坐${BRANCHES[ming]}"); put("level", "中"); put("status", "成立") })
        }
    }
}

private val QIZHENG_STARS = listOf(
    // name, mean longitude at J2000 (deg), daily motion (deg/day): plain mean motions.
    Triple("日", 280.46, 0.9856474), Triple("月", 218.316, 13.176396), Triple("水", 252.25, 4.0923344),
    Triple("金", 181.98, 1.6021302), Triple("火", 355.43, 0.5240207), Triple("木", 34.35, 0.0830853),
    Triple("土", 50.08, 0.0334442), Triple("罗睺", 125.04, -0.0529538), Triple("计都", 305.04, -0.0529538),
    Triple("月孛", 83.35, 0.1114041), Triple("紫气", 0.0, 360.0 / (28 * 365.25)),
)
private val MANSIONS = "角亢氐房心尾箕斗牛女虚危室壁奎娄胃昴毕觜参井鬼柳星张翼轸".map { it.toString() }

private fun qizheng(body: JsonObject): JsonObject {
    val (time, lunar) = lunarOf(body.str("birth_datetime"))
    val days = (time.toEpochSecond() - OffsetDateTime.of(2000, 1, 1, 12, 0, 0, 0, ZoneOffset.UTC).toEpochSecond()) / 86400.0
    val stars = QIZHENG_STARS.associate { (name, base, rate) -> name to ((base + rate * days) % 360.0 + 360.0) % 360.0 }
    // 命宫 rises with the hour: the sun's longitude turned by the hour branch (a stand-in for the ascendant).
    val life = ((stars.getValue("日") + lunar.timeZhiIndex * 30.0 + (body.str("longitude").toDoubleOrNull() ?: 120.0) - 120.0) % 360.0 + 360.0) % 360.0
    val width = 360.0 / MANSIONS.size
    val mansionOf = { deg: Double -> MANSIONS[(deg / width).toInt() % MANSIONS.size] }
    return buildJsonObject {
        put("birth_datetime", body.str("birth_datetime"))
        putJsonObject("stars") { stars.forEach { (name, deg) -> putJsonObject(name) { put("longitude", Math.round(deg * 100) / 100.0) } } }
        putJsonObject("houses") {
            PALACES.forEachIndexed { i, name ->
                putJsonObject("${i + 1}") {
                    put("palace_name", if (name == "交友") "奴仆" else name)
                    put("start_longitude", Math.round(((life + i * 30.0) % 360.0) * 100) / 100.0)
                    put("end_longitude", Math.round(((life + i * 30.0 + 30.0) % 360.0) * 100) / 100.0)
                }
            }
        }
        putJsonArray("mansions") {
            MANSIONS.forEachIndexed { i, name -> add(buildJsonObject { put("name", name); put("start", Math.round(i * width * 100) / 100.0); put("width", Math.round(width * 100) / 100.0) }) }
        }
        put("sun_mansion", mansionOf(stars.getValue("日")))
        put("life_palace_mansion", mansionOf(life))
    }
}

private val QIMEN_STARS = listOf("天蓬", "天芮", "天冲", "天辅", "天禽", "天心", "天柱", "天任", "天英")
private val QIMEN_DOORS = listOf("休门", "死门", "伤门", "杜门", "中", "开门", "惊门", "生门", "景门")
private val QIMEN_DEITIES = listOf("值符", "螣蛇", "太阴", "六合", "白虎", "玄武", "九地", "九天")

private fun qimen(body: JsonObject): JsonObject {
    val (time, lunar) = lunarOf(body.str("target_datetime"))
    // 阳遁 from the winter solstice to the summer solstice.
    val yang = time.dayOfYear < 172 || time.dayOfYear >= 355
    val ju = Math.floorMod(lunar.dayZhiIndex + lunar.timeZhiIndex + if (body.str("method") == "zhirun") 3 else 0, 9) + 1
    val shift = lunar.timeZhiIndex
    return buildJsonObject {
        put("dun_type", if (yang) "阳遁" else "阴遁")
        put("ju_no", ju)
        put("jieqi", lunar.prevJieQi.name)
        put("yuen", listOf("上元", "中元", "下元")[Math.floorMod(lunar.dayZhiIndex, 3)])
        put("xun_shou", lunar.timeXun)
        put("method", body.str("method").ifBlank { "chaibu" })
        putJsonObject("zhifu_zhishi") {
            put("zhifu_star", QIMEN_STARS[Math.floorMod(ju + shift, 9)].takeIf { it != "天禽" } ?: "天芮")
            put("zhishi_door", QIMEN_DOORS[Math.floorMod(ju + shift, 9)].takeIf { it != "中" } ?: "死门")
        }
        putJsonArray("palaces") {
            (1..9).filter { it != 5 }.forEachIndexed { i, palace ->
                add(buildJsonObject {
                    put("palace", palace)
                    put("star", QIMEN_STARS[Math.floorMod(palace - 1 + shift, 9)])
                    put("door", QIMEN_DOORS[Math.floorMod(palace - 1 + shift, 9)].takeIf { it != "中" } ?: "死门")
                    put("deity", QIMEN_DEITIES[Math.floorMod(i + shift, 8)])
                    put("heaven_stem", STEMS[Math.floorMod(palace + ju, 10)])
                    put("earth_stem", STEMS[Math.floorMod(palace + ju + 3, 10)])
                    putJsonArray("yi") { add("宜守") }
                    putJsonArray("ji") {}
                })
            }
        }
    }
}

private val TAIYI_DOORS = listOf("开", "休", "生", "伤", "杜", "景", "死", "惊")

private fun taiyi(body: JsonObject): JsonObject {
    val (time, lunar) = lunarOf(body.str("target_datetime"))
    // 积数: years, months, days, hours or minutes since the 太乙 epoch, by the chosen 计式.
    val years = 10153917L + time.year
    val count = when (body["ji_style"]?.jsonPrimitive?.intOrNull ?: 0) {
        1 -> years * 12 + time.monthValue
        2 -> years * 365 + time.dayOfYear
        3 -> (years * 365 + time.dayOfYear) * 12 + lunar.timeZhiIndex
        4 -> ((years * 365 + time.dayOfYear) * 24 + time.hour) * 60 + time.minute
        else -> years
    } + (body["taiyi_method"]?.jsonPrimitive?.intOrNull ?: 0)
    val ju = Math.floorMod(count, 72L).toInt() + 1
    val palaces = listOf(1, 2, 3, 4, 6, 7, 8, 9)
    val host = Math.floorMod(count, 40L).toInt() + 1
    val guest = Math.floorMod(count / 3, 40L).toInt() + 1
    return buildJsonObject {
        put("taiyi_gong", "${palaces[Math.floorMod(ju, 8)]}")
        put("host_cal", host)
        put("guest_cal", guest)
        put("set_cal", Math.floorMod(host + guest, 40) + 1)
        putJsonObject("ju_shi") { put("文", "阳遁${ju}局"); put("数", ju) }
        put("eight_door", TAIYI_DOORS[Math.floorMod(ju, 8)] + "门")
        put("host_general", "${palaces[Math.floorMod(host, 8)]}")
        put("guest_general", "${palaces[Math.floorMod(guest, 8)]}")
        put("set_general", "${palaces[Math.floorMod(host + guest, 8)]}")
        put("skyeyes", BRANCHES[Math.floorMod(ju, 12)])
        put("sf", BRANCHES[Math.floorMod(ju + 4, 12)])
        put("se", BRANCHES[Math.floorMod(ju + 8, 12)])
        put("host_guest_relation", if (host >= guest) "host_strong" else "guest_strong")
        put("context_type", body.str("context_type"))
        putJsonObject("eight_doors_dist") { palaces.forEachIndexed { i, p -> put("$p", TAIYI_DOORS[Math.floorMod(i + ju, 8)]) } }
    }
}

private val GENERALS = listOf("贵人", "螣蛇", "朱雀", "六合", "勾陈", "青龙", "天空", "白虎", "太常", "玄武", "太阴", "天后")
private val JIGONG = mapOf("甲" to 2, "乙" to 4, "丙" to 5, "丁" to 7, "戊" to 5, "己" to 7, "庚" to 8, "辛" to 10, "壬" to 11, "癸" to 1)

private fun liuren(body: JsonObject): JsonObject {
    val (_, lunar) = lunarOf(body.str("target_datetime"))
    // 月将 加 占时: the heaven plate turns so the month general sits on the hour branch.
    val general = Math.floorMod(13 - lunar.monthZhiIndex, 12)
    val turn = Math.floorMod(general - lunar.timeZhiIndex, 12)
    val heaven = { earth: Int -> Math.floorMod(earth + turn, 12) }
    val gui = Math.floorMod(lunar.dayGanIndex + if (body.str("guiren_formula") == "jiayang") 1 else 0 + if (body.str("guiren_mode") == "night") 6 else 0, 12)
    val spirit = { branch: Int -> GENERALS[Math.floorMod(branch - gui, 12)] }
    val stem = STEMS[lunar.dayGanIndex]
    val one = heaven(JIGONG.getValue(stem))
    val two = heaven(one)
    val three = heaven(lunar.dayZhiIndex)
    val four = heaven(three)
    val first = one
    val middle = heaven(first)
    val last = heaven(middle)
    fun lesson(b: Int) = buildJsonArray { add(BRANCHES[b]); add(spirit(b)) }
    return buildJsonObject {
        putJsonObject("四课") { put("一课", lesson(one)); put("二课", lesson(two)); put("三课", lesson(three)); put("四课", lesson(four)) }
        putJsonObject("三传") { put("初传", lesson(first)); put("中传", lesson(middle)); put("末传", lesson(last)) }
        putJsonObject("地转天盘") { BRANCHES.forEachIndexed { i, b -> put(b, BRANCHES[heaven(i)]) } }
        putJsonObject("地转天将") { BRANCHES.forEachIndexed { i, b -> put(b, spirit(heaven(i))) } }
        put("节气", lunar.prevJieQi.name)
        put("农历月", "${lunar.monthInChinese}月")
        put("日时干支", "${lunar.dayInGanZhi}日 ${lunar.timeInGanZhi}时")
        put("日马", BRANCHES[listOf(2, 11, 8, 5)[Math.floorMod(lunar.dayZhiIndex, 4)]])
        put("格局", if (first == middle) "伏吟课" else "贼克课")
        putJsonObject("神煞") {
            put("天马", BRANCHES[Math.floorMod(lunar.monthZhiIndex + 2, 12)])
            body.str("nianming_branch").takeIf { it.isNotBlank() }?.let { put("年命", it) }
        }
    }
}

private val HEXAGRAMS = listOf(
    "乾为天,天泽履,天火同人,天雷无妄,天风姤,天水讼,天山遁,天地否",
    "泽天夬,兑为泽,泽火革,泽雷随,泽风大过,泽水困,泽山咸,泽地萃",
    "火天大有,火泽睽,离为火,火雷噬嗑,火风鼎,火水未济,火山旅,火地晋",
    "雷天大壮,雷泽归妹,雷火丰,震为雷,雷风恒,雷水解,雷山小过,雷地豫",
    "风天小畜,风泽中孚,风火家人,风雷益,巽为风,风水涣,风山渐,风地观",
    "水天需,水泽节,水火既济,水雷屯,水风井,坎为水,水山蹇,水地比",
    "山天大畜,山泽损,山火贲,山雷颐,山风蛊,山水蒙,艮为山,山地剥",
    "地天泰,地泽临,地火明夷,地雷复,地风升,地水师,地山谦,坤为地",
).map { it.split(",") }

// Trigrams in the order 乾兑离震巽坎艮坤, each as its lines from the bottom (true = yang).
private val TRIGRAMS = listOf(
    listOf(true, true, true), listOf(true, true, false), listOf(true, false, true), listOf(true, false, false),
    listOf(false, true, true), listOf(false, true, false), listOf(false, false, true), listOf(false, false, false),
)
private val LIUSHEN = listOf("青龙", "朱雀", "勾陈", "螣蛇", "白虎", "玄武")

private fun liuyao(body: JsonObject): JsonObject {
    val (_, lunar) = lunarOf(body.str("cast_time"))
    val method = body.str("cast_method").ifBlank { "coin" }
    // Line values 6..9 from the first line up: as given, three coins, yarrow stalks, or the time (梅花).
    val lines = when (method) {
        "manual" -> body["manual_yaos"]!!.jsonArray.map { it.jsonPrimitive.content.toInt() }.also { v -> require(v.size == 6 && v.all { it in 6..9 }) }
        "yarrow" -> List(6) { random.nextInt(16).let { r -> if (r < 1) 6 else if (r < 6) 7 else if (r < 13) 8 else 9 } }
        "time" -> {
            val upper = Math.floorMod(lunar.yearZhiIndex + 1 + kotlin.math.abs(lunar.month) + lunar.day - 1, 8)
            val lower = Math.floorMod(lunar.yearZhiIndex + 1 + kotlin.math.abs(lunar.month) + lunar.day + lunar.timeZhiIndex, 8)
            val moving = Math.floorMod(lunar.yearZhiIndex + 1 + kotlin.math.abs(lunar.month) + lunar.day + lunar.timeZhiIndex, 6)
            (TRIGRAMS[lower] + TRIGRAMS[upper]).mapIndexed { i, yang -> if (i == moving) (if (yang) 9 else 6) else (if (yang) 7 else 8) }
        }
        else -> List(6) { (0 until 3).sumOf { 2 + random.nextInt(2) } }
    }
    val start = listOf(0, 0, 1, 1, 2, 3, 4, 4, 5, 5)[lunar.dayGanIndex]
    fun hexagram(yang: List<Boolean>, moving: List<Boolean>): JsonObject {
        val lower = TRIGRAMS.indexOf(yang.take(3))
        val upper = TRIGRAMS.indexOf(yang.drop(3))
        return buildJsonObject {
            put("name", HEXAGRAMS[upper][lower])
            putJsonArray("yaos") {
                yang.forEachIndexed { i, y ->
                    add(buildJsonObject {
                        put("position", i + 1)
                        put("yin_yang", if (y) "阳" else "阴")
                        put("is_moving", moving[i])
                        put("liu_shen", LIUSHEN[(start + i) % 6])
                        put("shi_ying", when (i) { Math.floorMod(upper + lower, 6) -> "世"; Math.floorMod(upper + lower + 3, 6) -> "应"; else -> "" })
                    })
                }
            }
        }
    }
    val yang = lines.map { it == 7 || it == 9 }
    val moving = lines.map { it == 6 || it == 9 }
    val changed = yang.zip(moving) { y, m -> if (m) !y else y }
    return buildJsonObject {
        putJsonObject("meta") {
            put("question", body.str("question")); put("cast_time", body.str("cast_time")); put("cast_method", method)
            put("four_pillars", lunar.fourPillars())
        }
        put("lines", JsonArray(lines.map(::JsonPrimitive)))
        put("primary_hexagram", hexagram(yang, moving))
        put("changed_hexagram", hexagram(changed, List(6) { false }))
        putJsonObject("interpretation") { put("moving_yao_count_note", "动爻 ${moving.count { it }} 个") }
    }
}
