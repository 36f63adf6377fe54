package com.branovio.xuanji.features.divination

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

object `ComposableSingletons$ModuleFormViewKt` {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            tint = MXTheme.inkBlack,
        )
    }
    internal val confirmTitle: @Composable () -> Unit = {
        Text(text = "确认提交排盘资料", style = MXFont.heading(20))
    }
    /**
     * The body tells the user that the entered date, time, gender, city and options are sent for
     * calculation. It says results are kept on the device first, the account record is later
     * synced to the cloud, and readings are for cultural reference only.
     */
    internal val confirmText: @Composable () -> Unit = {
        Text(text = "排盘需要连接墨玄服务。您填写的日期、时间、性别、城市及术数选项将用于计算，结果会先保存在本机；账号档案随后会同步到云端。请确认您有权提供这些资料。排盘与解读仅供文化参考。", style = MXFont.body(14))
    }
    internal val agreeAndCastLabel: @Composable RowScope.() -> Unit = {
        Text(text = "同意并排盘")
    }
    internal val reviewLabel: @Composable RowScope.() -> Unit = {
        Text(text = "返回检查")
    }
    internal val sendToXuanjiziLabel: @Composable RowScope.() -> Unit = {
        Text(text = "发送给玄机子")
    }
}
