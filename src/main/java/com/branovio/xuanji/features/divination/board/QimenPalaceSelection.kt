package com.branovio.xuanji.features.divination.board

import com.branovio.xuanji.core.model.FlexValue

/** 宫位点选：排序项 + 对应宫位数据 */
data class QimenPalaceSelection(val item: QimenGridItem, val palace: FlexValue)
