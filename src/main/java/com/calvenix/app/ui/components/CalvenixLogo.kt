/*
 * Draws the word "calvenix" as one styled text in a row, using the theme's logo style and logo
 * purple color.
 */
package com.calvenix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calvenix.app.ui.theme.calvenixLogoPurple
import com.calvenix.app.ui.theme.calvenixLogoStyle

@Composable
fun CalvenixLogo(modifier: Modifier = Modifier) {
    // The padding is chained after the caller's modifier, so the text always gets 16dp above and
    // below, starts at the left edge and is centered vertically.
    Row(
        modifier = modifier.padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "calvenix",
            style = calvenixLogoStyle,
            color = calvenixLogoPurple
        )
    }
}
