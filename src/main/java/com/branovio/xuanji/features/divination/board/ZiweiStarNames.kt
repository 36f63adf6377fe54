/*
 * Maps star codes to Chinese names through one fixed private table that covers major, minor and
 * miscellaneous stars. cn is the only public member, and it checks the table before falling back
 * to a character test.
 */
package com.branovio.xuanji.features.divination.board

/** 紫微星曜 code → 汉名。未收录的 code：已是中文则原样返回，否则回"未知星曜"。 */
object ZiweiStarNames {
  // 主星
  private val map = mapOf(
    "ziweiMaj" to "紫微", "tianjiMaj" to "天机", "taiyangMaj" to "太阳", "wuquMaj" to "武曲",
    "tiantongMaj" to "天同", "lianzhenMaj" to "廉贞", "tianfuMaj" to "天府", "taiyinMaj" to "太阴",
    "tanlangMaj" to "贪狼", "jumenMaj" to "巨门", "tianxiangMaj" to "天相", "tianliangMaj" to "天梁",
    "qishaMaj" to "七杀", "pojunMaj" to "破军",
    // 辅星
    "zuofuMin" to "左辅", "youbiMin" to "右弼", "wenchangMin" to "文昌", "wenquMin" to "文曲",
    "tiankuiMin" to "天魁", "tianyueMin" to "天钺", "lucunMin" to "禄存", "tianmaMin" to "天马",
    "huoxingMin" to "火星", "lingxingMin" to "铃星", "dikongMin" to "地空", "dijieMin" to "地劫",
    "qingyangMin" to "擎羊", "tuoluoMin" to "陀罗",
    // 杂耀
    "enguang" to "恩光", "tiancai" to "天才", "taifu" to "台辅", "tianchu" to "天厨", "tianku" to "天哭",
    "tiande" to "天德", "guasu" to "寡宿", "posui" to "破碎", "tianxing" to "天刑",
    "jieshen" to "解神", "tiangui" to "天贵", "hongluan" to "红鸾", "tianguan" to "天官",
    "fenggao" to "封诰", "tianxu" to "天虚", "xianchi" to "咸池", "santai" to "三台",
    "yuede" to "月德", "longchi" to "龙池", "xunkong" to "旬空", "kongwang" to "空亡",
    "fengge" to "凤阁", "tianshou" to "天寿", "tianfuAdj" to "天福", "jielu" to "截路",
    "feilian" to "蜚廉", "faylian" to "飞廉", "yinsha" to "阴煞", "nianjie" to "年解",
    "tianxi" to "天喜", "tianyao" to "天姚", "bazuo" to "八座", "tianwu" to "天巫",
    "tiankong" to "天空", "tianyue" to "天月", "longde" to "龙德", "jiekong" to "截空",
    "jieshaAdj" to "劫煞", "dahaoAdj" to "大耗", "guchen" to "孤辰", "tianshi" to "天使",
    "huagai" to "华盖", "tianshang" to "天伤",
  )

  /**
   * Keys match exactly and are case-sensitive, so suffixes matter: tianfuMaj gives 天府 but
   * tianfuAdj gives 天福. If the table has no entry, the code comes back unchanged when any one
   * character lies in U+4E00..U+9FA5. So 天马 is returned as it is, and a mixed code like ab紫 is
   * returned whole, while xyz gives 未知星曜.
   */
  fun cn(code: String): String = map[code] ?: if (code.any { it.code in 0x4E00..0x9FA5 }) code else "未知星曜"
}
