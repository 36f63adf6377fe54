/*
 * Renders a labelled, single-line outlined input whose text is owned by the caller: the composable
 * only displays `value` and forwards each edit through `onValue`, so the caller must feed the new
 * text back or typing will not appear. The only state it keeps itself is whether a secure field is
 * currently revealed. That flag drives three things together: the trailing toggle icon, the
 * password mask, and nothing else, since the keyboard type for secure fields stays fixed
 * regardless of it.
 */
package com.branovio.xuanji.features.account

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import com.branovio.xuanji.core.design.MXFont
import com.branovio.xuanji.core.design.MXTheme

// Labelled text field; secure fields get a show/hide toggle and always use the password keyboard.
@Composable
fun FolioTextField(
    title: String,
    value: String,
    onValue: (String) -> Unit,
    icon: ImageVector,
    keyboardType: KeyboardType = KeyboardType.Text,
    secure: Boolean = false,
    enabled: Boolean = true,
    error: String? = null
) {
    // Starts hidden, and keying `remember` on `title` resets it to hidden whenever the same slot
    // is reused with a different title. A non-secure field keeps this flag but never reads it.
    var visible by remember(title) { mutableStateOf(false) }
    // Full width with 6dp vertical padding, stacking the caption above the field.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        // The title appears as a caption above the box rather than as the field's floating label.
        // The same string also supplies the test tag and the content description below.
        Text(title, color = MXTheme.textSecondary, style = MXFont.body(14))
        // Any non-null `error` both turns on error styling and shows the message under the field.
        OutlinedTextField(
            value = value,
            onValueChange = onValue,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
                .testTag("field-$title")
                .semantics { contentDescription = title },
            enabled = enabled,
            textStyle = MXFont.body(16),
            leadingIcon = { Icon(icon, null, Modifier.size(20.dp), tint = MXTheme.inkCharcoal) },
            trailingIcon = if (secure) {{
                // Disabled together with the field, so a disabled secure field cannot be revealed.
                // The icon and its description swap with the flag, showing the "hide" glyph while
                // the text is visible.
                IconButton(onClick = { visible = !visible }, enabled = enabled) {
                    Icon(
                        if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                        if (visible) "隐藏密码" else "显示密码"
                    )
                }
            }} else null,
            supportingText = if (error != null) {{ Text(error, style = MXFont.body(14), color = MXTheme.cinnabar) }} else null,
            isError = error != null,
            visualTransformation = if (secure && !visible) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (secure) KeyboardType.Password else keyboardType, autoCorrectEnabled = false),
            singleLine = true,
            shape = RoundedCornerShape(6.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MXTheme.paperWhite,
                unfocusedContainerColor = MXTheme.paperWhite,
                focusedBorderColor = MXTheme.inkBlack,
                unfocusedBorderColor = MXTheme.inkLight
            )
        )
    }
}
