/*
 * Draws one full-width rounded row with an eye-off icon and a localized "Hidden message · tap to
 * show" text, and calls onClick when it is tapped. What happens to the message is left to the
 * caller.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.DarkGlass
import com.calvenix.app.ui.theme.DarkMuted

/** The row that stands for a hidden message; a tap shows the message again. */
@Composable
fun HiddenMessageIndicator(onClick: () -> Unit) {
    // The first padding is an outer margin outside the clipped background, and the second pads the
    // content inside it. clickable sits between the clip and the inner padding, so the whole
    // rounded shape is the touch target and the ripple is clipped to it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(DarkGlass)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the text beside the icon already says what the row is.
        Icon(Icons.Default.VisibilityOff, contentDescription = null, tint = DarkMuted, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            CalvenixLocaleManager.zString("CHAT_HIDDEN_MSG", "Hidden message · tap to show"),
            color = DarkMuted,
            fontSize = 13.sp,
        )
    }
}
