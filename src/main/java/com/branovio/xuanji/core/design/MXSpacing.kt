package com.branovio.xuanji.core.design

/**
 * 间距体系
 */
object MXSpacing {
    const val xxs   = 2     // 极小间距
    const val xs    = 4     // 紧凑元素
    const val sm    = 8     // 相关元素
    const val md    = 12    // 组内间距
    const val lg    = 16    // 组间间距
    const val xl    = 20    // 页面边距
    const val xxl   = 24    // 区域间距
    const val xxxl  = 32    // 大间距
    /**
     * Sits between xxl and xxxl in size, though declared last.
     */
    const val section = 28  // Section 间距
}
