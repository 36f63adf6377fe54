package com.branovio.xuanji.features.divination.board

/** 四化：[star] 化出 [mutagen]（禄/权/科/忌），入 [palaceName] 宫。 */
data class ZiweiSihua(val star: String, val mutagen: String, val palaceName: String)
