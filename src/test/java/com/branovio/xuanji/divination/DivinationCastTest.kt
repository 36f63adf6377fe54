/*
 * Robolectric Compose tests that drive ModuleFormView for each divination module on a fixed
 * phone-sized screen. Each cast test fills the form, accepts the consent dialog and waits for the
 * result board. It then compares the board's text and the saved archive with the chart the standIn
 * server returned. The view models are built per test instance and passed into the form, so
 * CastViewModel state such as the manual coin lines can be read directly. served reads the
 * recorded response for the guest owner by path, and savedChart reads that module's archive for
 * guest:android from the repository. Two tests check single behaviours: a bazi board built from a
 * literal payload, and the liuyao coin arithmetic.
 */
package com.branovio.xuanji.divination

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.branovio.xuanji.AppTestRunner
import com.branovio.xuanji.core.app.AppGraph
import com.branovio.xuanji.core.model.DivinationModule
import com.branovio.xuanji.core.model.FlexValue
import com.branovio.xuanji.core.state.BranoVioViewModel
import com.branovio.xuanji.features.divination.CastViewModel
import com.branovio.xuanji.features.divination.ModuleFormView
import com.branovio.xuanji.features.divination.board.BaziBoardView
import com.branovio.xuanji.features.divination.board.LiuyaoCast
import com.branovio.xuanji.stub.castCharts
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A module screen as BranoVioApp shows it: form, consent, cast against the stand-in, board, archive. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DivinationCastTest {
    @get:Rule val compose = createComposeRule()

    /**
     * Built from the test Application; ModuleFormView takes it as the app-level state.
     */
    private val vm = BranoVioViewModel(ApplicationProvider.getApplicationContext<Application>())
    /**
     * An empty SavedStateHandle, so the cast screen starts with no restored input.
     */
    private val cast = CastViewModel(SavedStateHandle())

    private fun open(module: DivinationModule) = compose.setContent { ModuleFormView(module, vm, {}, cast) }

    /**
     * Pressing cast is expected to open the consent dialog first, and the chart is requested only
     * after accept, so both clicks are needed in this order.
     */
    private fun castWithConsent() {
        compose.onNodeWithTag("cast-chart").performClick()
        compose.onNodeWithText("确认提交排盘资料").assertExists()
        compose.onNodeWithTag("cast-consent-accept").performClick()
    }

    /**
     * Waits up to 30 seconds because the board appears only after the standIn server has answered
     * the cast.
     */
    private fun waitForTag(tag: String) = compose.waitUntil(30_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** The date-time row set to now, through its dialog. */
    private fun pickNow(module: DivinationModule) = listOf("datetime", "now", "done").forEach { compose.onNodeWithTag("${module.raw}-$it").performClick() }

    /** The chart the stand-in last answered on [path]. */
    private fun served(path: String) = Json.parseToJsonElement(castCharts.getValue("guest").last { it.first == path }.second).jsonObject

    /**
     * Counting all matching nodes lets text that appears in several places pass, where
     * onNodeWithText would fail on duplicates.
     */
    private fun assertShown(vararg texts: String) = texts.forEach { assertTrue("$it shown", compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()) }

    private fun savedChart(module: DivinationModule) = runBlocking {
        // first() takes the flow's current list, then the first archive whose system equals the
        // module's raw name.
        AppGraph.repository.archives("guest:android").first().first { it.system == module.raw }
    }

    @Test
    fun baziCastNeedsABirthTimeThenShowsTheStandInsPillarsAndIsArchived() {
        open(DivinationModule.BAZI)
        // The harmless mistake: casting before choosing a birth time.
        compose.onNodeWithTag("cast-chart").performClick()
        // The flow-error node carries the missing-time message, and no board tag appears yet.
        compose.onNodeWithTag("flow-error").assertExists()
        compose.onNodeWithText("请填写出生日期和时间").assertExists()

        pickNow(DivinationModule.BAZI)
        castWithConsent()
        waitForTag("bazi-pillar-day")

        // Expected values are read from the response itself, so the test holds whatever chart the
        // server computes.
        val chart = served("/bazi/calculate")
        // A pillar is two characters: take(1) and takeLast(1) split it into stem and branch, so 戊辰
        // gives 戊 and 辰.
        val day = chart["pillars"]!!.jsonObject["day"]!!.jsonPrimitive.content
        val nayin = chart["nayin"]!!.jsonObject["day"]!!.jsonPrimitive.content
        // The board writes each pillar's stem and branch in their own rows, and its 纳音 below.
        assertShown(day.take(1), day.takeLast(1), nayin)
        // Opening the 五行 section shows its note on percentages, proving the tab switches the
        // content.
        compose.onNodeWithTag("bazi-section-五行").performClick()
        compose.onNodeWithText("百分比仅表示此盘五行权重的相对占比。").assertExists()

        val archive = savedChart(DivinationModule.BAZI)
        assertEquals("四柱八字盘", archive.title)
        // The archive's resultJson is expected to hold the served chart, so its day pillar
        // matches.
        assertEquals(day, Json.parseToJsonElement(archive.resultJson).jsonObject["pillars"]!!.jsonObject["day"]!!.jsonPrimitive.content)
    }

    @Test
    fun baziPillarSheetLeavesOutAVoidOnItsBranch() {
        // FlexValue wraps a literal JSON payload, so this board is drawn without a cast or the
        // server.
        val payload = FlexValue(buildJsonObject {
            putJsonObject("pillars") { put("year", "甲子"); put("month", "丙寅"); put("day", "戊辰"); put("hour", "庚戌") }
            // The only shensha entry is 空亡 on 戌, which is the branch of the hour pillar 庚戌.
            putJsonArray("shensha") { add(buildJsonObject { put("name", "空亡"); put("location", "戌") }) }
        })
        compose.setContent { BaziBoardView(payload) }
        // 空亡 on the hour's branch is a void, not a spirit present there: the sheet agrees with the table's 无.
        compose.onNodeWithTag("bazi-pillar-hour").performClick()
        compose.onNodeWithText("当前结果未记录实见神煞").assertExists()
    }

    @Test
    fun liuyaoCoinTossRecordsTheLineItsCoinsShow() {
        open(DivinationModule.LIUYAO)
        compose.onNodeWithTag("liuyao-cast-method").performClick()
        // Switches the cast method to the manual choice before the coins are tossed.
        compose.onNodeWithText("手动指定").performClick()
        // Each coin counts 2 for 字 and 3 for 背, so a line is 6 plus the 背 shown.
        LiuyaoCast.yaoLabels.forEach { label ->
            compose.onNodeWithText("摇第 $label").performScrollTo().performClick()
            compose.waitForIdle()
            // Each toss appends one line to manual; last() is the newest, expected to equal 6 plus
            // the 背 nodes now shown, so two 背 give 8.
            assertEquals(6 + compose.onAllNodesWithText("背").fetchSemanticsNodes().size, cast.manual.value.last())
        }
    }

    @Test
    fun liuyaoCastNeedsAQuestionThenShowsBothHexagramsAndIsArchived() {
        open(DivinationModule.LIUYAO)
        // The harmless mistake: no question yet, so the coin cast stays disabled.
        compose.onNodeWithTag("cast-chart").assertIsNotEnabled()
        // Typing the question enables cast; the same text is later expected in the archive's
        // inputJson.
        compose.onNodeWithTag("liuyao-question").performTextInput("此行可成否")
        castWithConsent()
        waitForTag("liuyao-result")

        val chart = served("/liuyao/cast")
        val primary = chart["primary_hexagram"]!!.jsonObject["name"]!!.jsonPrimitive.content
        val changed = chart["changed_hexagram"]!!.jsonObject["name"]!!.jsonPrimitive.content
        // Substring matching lets each hexagram name sit inside a longer label.
        assertTrue("primary $primary shown", compose.onAllNodesWithText(primary, substring = true).fetchSemanticsNodes().isNotEmpty())
        assertTrue("changed $changed shown", compose.onAllNodesWithText(changed, substring = true).fetchSemanticsNodes().isNotEmpty())

        val archive = savedChart(DivinationModule.LIUYAO)
        assertEquals("六爻卜卦盘", archive.title)
        assertEquals("此行可成否", Json.parseToJsonElement(archive.inputJson).jsonObject["question"]!!.jsonPrimitive.content)
    }

    @Test
    fun ziweiCastShowsTheStandInsBodyStarAndIsArchived() {
        open(DivinationModule.ZIWEI)
        pickNow(DivinationModule.ZIWEI)
        // Female is chosen so the archive's gender field can be checked against a known value.
        compose.onNodeWithTag("ziwei-gender-female").performClick()
        castWithConsent()
        waitForTag("ziwei-result")

        val chart = served("/ziwei/calculate")
        // body and five_elements_class are plain strings in the response.
        val body = chart["body"]!!.jsonPrimitive.content
        val bureau = chart["five_elements_class"]!!.jsonPrimitive.content
        // 总览 writes out the 身主 (from the birth year's branch) and the 五行局.
        compose.onNodeWithTag("ziwei-section-总览").performClick()
        assertShown(body, bureau)

        val archive = savedChart(DivinationModule.ZIWEI)
        assertEquals("紫微斗数盘", archive.title)
        assertEquals("female", Json.parseToJsonElement(archive.inputJson).jsonObject["gender"]!!.jsonPrimitive.content)
    }

    @Test
    fun qimenCastShowsTheStandInsJuAndChiefStarAndIsArchived() {
        open(DivinationModule.QIMEN)
        pickNow(DivinationModule.QIMEN)
        // zhirun is picked so the archive's method field can be checked against a known value.
        compose.onNodeWithTag("qimen-method-zhirun").performClick()
        castWithConsent()
        waitForTag("qimen-palace-1")

        val chart = served("/qimen/calculate")
        // The expected 局 text is dun_type, a space, ju_no, a space and 局, in the form the summary
        // prints it.
        val ju = "${chart["dun_type"]!!.jsonPrimitive.content} ${chart["ju_no"]!!.jsonPrimitive.content} 局"
        val zhifu = chart["zhifu_zhishi"]!!.jsonObject["zhifu_star"]!!.jsonPrimitive.content
        // The nine palaces are painted; 要览 writes out the 局 and the 值符.
        compose.onNodeWithTag("qimen-section-要览").performClick()
        assertShown(ju, zhifu)

        val archive = savedChart(DivinationModule.QIMEN)
        assertEquals("奇门遁甲盘", archive.title)
        assertEquals("zhirun", Json.parseToJsonElement(archive.inputJson).jsonObject["method"]!!.jsonPrimitive.content)
    }

    @Test
    fun taiyiCastShowsTheStandInsJuAndDoorAndIsArchived() {
        open(DivinationModule.TAIYI)
        pickNow(DivinationModule.TAIYI)
        castWithConsent()
        waitForTag("taiyi-result")

        val chart = served("/taiyi/enhanced")
        // ju_shi is an object; its 文 entry is the 局 value compared on screen and in the archive.
        val ju = chart["ju_shi"]!!.jsonObject["文"]!!.jsonPrimitive.content
        val door = chart["eight_door"]!!.jsonPrimitive.content
        // The disc is painted; the line above it writes out the 局 and the 值门.
        assertShown(ju, "值门 · $door")

        val archive = savedChart(DivinationModule.TAIYI)
        assertEquals("太乙神数盘", archive.title)
        assertEquals(ju, Json.parseToJsonElement(archive.resultJson).jsonObject["ju_shi"]!!.jsonObject["文"]!!.jsonPrimitive.content)
    }

    @Test
    fun liurenCastShowsTheStandInsTransmissionAndIsArchived() {
        open(DivinationModule.LIUREN)
        pickNow(DivinationModule.LIUREN)
        castWithConsent()
        waitForTag("liuren-result")

        val chart = served("/liuren/enhanced")
        // 初传 is an array, and index 1 holds the general shown in the rail.
        val general = chart["三传"]!!.jsonObject["初传"]!!.jsonArray[1].jsonPrimitive.content
        val pattern = chart["格局"]!!.jsonPrimitive.content
        // The disc is painted; the rail beside it writes out the 初传's general, the line below the 课体.
        assertShown(general)
        // The pattern is looked for inside the 九宗门 label, so only a substring match is needed.
        assertTrue("$pattern shown", compose.onAllNodesWithText("九宗门 · $pattern", substring = true).fetchSemanticsNodes().isNotEmpty())

        val archive = savedChart(DivinationModule.LIUREN)
        assertEquals("大六壬盘", archive.title)
        assertEquals(pattern, Json.parseToJsonElement(archive.resultJson).jsonObject["格局"]!!.jsonPrimitive.content)
    }

    @Test
    fun qizhengCastShowsTheStandInsMansionsAndIsArchived() {
        open(DivinationModule.QIZHENG)
        pickNow(DivinationModule.QIZHENG)
        // Female again, so gender in the archive's inputJson can be checked.
        compose.onNodeWithTag("qizheng-gender-female").performClick()
        castWithConsent()
        waitForTag("qizheng-result")

        val chart = served("/qizheng/calculate")
        // Both mansions are plain strings in the response and are expected on screen as written.
        val life = chart["life_palace_mansion"]!!.jsonPrimitive.content
        val sun = chart["sun_mansion"]!!.jsonPrimitive.content
        // The disc is painted; below it the 命宫宿 and 太阳宿 are written out.
        assertShown(life, sun)

        val archive = savedChart(DivinationModule.QIZHENG)
        assertEquals("七政四余盘", archive.title)
        // The archive's inputJson is expected to keep the gender chosen on the form.
        assertEquals("female", Json.parseToJsonElement(archive.inputJson).jsonObject["gender"]!!.jsonPrimitive.content)
    }
}
