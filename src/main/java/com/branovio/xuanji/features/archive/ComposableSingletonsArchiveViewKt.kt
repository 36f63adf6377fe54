/*
 * Holds fixed Compose lambdas that draw pieces of the archive screen: a catalogue header for a
 * lazy list, search-field placeholder and icon, button contents, toolbar icons, and the titles,
 * labels and text of the rename and delete dialogs. Each value is a `val` built once with the
 * object, so callers pass the same lambda instance every time instead of creating new content
 * blocks. None of them take parameters or hold state. Colours and text styles come from `MXTheme`
 * and `MXFont`.
 */
package com.branovio.xuanji.features.archive

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

// Static composable lambdas shared by the archive screen.
internal object `ComposableSingletons$ArchiveViewKt` {
	/**
	 * The `LazyItemScope` receiver means this lambda is meant to be used as the content of a
	 * lazy-list item.
	 */
	internal val catalogueHeader: @Composable LazyItemScope.() -> Unit = {
		Row(
			modifier = Modifier.padding(top = 21.dp),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.CenterVertically
		) {
			Text(
				text = "命卷目录",
				color = MXTheme.textPrimary,
				letterSpacing = 2.sp,
				style = MXFont.heading(18)
			)
			Spacer(Modifier.width(14.dp))
			// `weight(1.0F)` works because the box sits in the `Row`, so the rule stretches across
			// whatever width the title and the 14dp spacer leave over. It draws a 0.7dp hairline
			// at 80% of the `folioRule` alpha.
			Box(
				Modifier
					.weight(1.0F)
					.height(0.7.dp)
					.background(MXTheme.folioRule.copy(alpha = 0.8F))
			)
		}
	}

	internal val searchPlaceholder: @Composable () -> Unit = {
		Text(
			text = "搜索命卷",
			style = MXFont.body(14)
		)
	}

	/**
	 * The content description is null, so screen readers skip this icon.
	 */
	internal val searchIcon: @Composable () -> Unit = {
		Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp))
	}

	/**
	 * The `RowScope` receiver lets this go straight into a button's content row, with the icon, a
	 * 6dp gap, then the label in cinnabar.
	 */
	internal val refreshButtonContent: @Composable RowScope.() -> Unit = {
		Icon(Icons.Default.Sync, contentDescription = null, modifier = Modifier.size(16.dp))
		Spacer(Modifier.width(6.dp))
		Text(
			text = "刷新",
			color = MXTheme.cinnabar,
			style = MXFont.body(13)
		)
	}

	/**
	 * The back, rename and delete icons each carry a content description because they are the only
	 * content of their buttons.
	 */
	internal val dismissIcon: @Composable () -> Unit = {
		Icon(
			Icons.AutoMirrored.Filled.ArrowBack,
			contentDescription = "返回档案"
		)
	}

	internal val renameIcon: @Composable () -> Unit = {
		Icon(Icons.Default.Edit, contentDescription = "重命名", tint = MXTheme.inkMedium)
	}

	internal val deleteIcon: @Composable () -> Unit = {
		Icon(
			Icons.Default.DeleteOutline,
			contentDescription = "删除档案",
			tint = MXTheme.cinnabar
		)
	}

	/**
	 * The 17dp icon and the 8dp gap sit before the button-styled label in the button's row.
	 */
	internal val askLabel: @Composable RowScope.() -> Unit = {
		Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(17.dp))
		Spacer(Modifier.width(8.dp))
		Text(
			text = "发送给玄机子",
			style = MXFont.button()
		)
	}

	internal val renameCancelLabel: @Composable RowScope.() -> Unit = {
		Text("取消")
	}

	internal val renameDialogTitle: @Composable () -> Unit = {
		Text(
			text = "重命名命卷",
			style = MXFont.heading(20)
		)
	}

	internal val renameFieldLabel: @Composable () -> Unit = {
		Text("标题")
	}

	/**
	 * This is the same as `renameCancelLabel` but kept as its own value, so each dialog can change
	 * its cancel text on its own.
	 */
	internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
		Text("取消")
	}

	internal val deleteDialogTitle: @Composable () -> Unit = {
		Text(
			text = "删除档案",
			style = MXFont.heading(20)
		)
	}

	internal val deleteDialogText: @Composable () -> Unit = {
		Text(
			text = "确认永久删除这份档案？删除后无法恢复。",
			style = MXFont.body(14)
		)
	}
}
