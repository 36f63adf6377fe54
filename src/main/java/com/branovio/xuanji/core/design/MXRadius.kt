package com.branovio.xuanji.core.design

/**
 * 圆角体系
 */
object MXRadius {
    /**
     * Below half a chip's height corners stay separate; 999 overshoots that so ends round fully.
     */
    const val sm   = 6   // 小元素：标签
    const val md   = 10  // 中元素：输入框
    const val lg   = 12  // 大元素：卡片
    const val xl   = 16  // 对话框、底部弹窗
    const val pill = 999 // 药丸/胶囊按钮
}
