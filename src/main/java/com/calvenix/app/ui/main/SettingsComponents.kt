/*
 * Shared building blocks for settings pages: a section with a small caption above a rounded glass
 * card, rows that open a setting, and the thin divider between rows. Rows placed in a section
 * stack in the card's column. A row draws its divider below itself only when asked, which lets the
 * caller leave it off the last row of a card.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkGlass
import com.calvenix.app.ui.theme.darkGlassBrd
import com.calvenix.app.ui.theme.darkMuted

/** A titled group of settings rows on a glass card. */
@Composable
fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            color = darkMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            modifier = Modifier.padding(start = 6.dp, bottom = 8.dp)
        )
        // clip comes before background so the fill takes the rounded shape. The border uses the
        // same 18dp shape so it follows the clipped edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(darkGlass)
                .border(1.dp, darkGlassBrd, RoundedCornerShape(18.dp)),
            content = content
        )
    }
}

/**
 * A 1dp line in white at 6% alpha, drawn full width between the rows of a card.
 */
@Composable
fun SettingsDivider() {
    HorizontalDivider(thickness = 1.dp, color = Color.White.copy(alpha = 0.06f))
}

/** A row that opens a setting: icon, title and description, the current value and a chevron. */
@Composable
fun SettingsRow(
    icon: ImageVector,
    iconColor: Color,
    iconBg: Color,
    title: String,
    description: String,
    value: String,
    showDivider: Boolean = false,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the whole padded area responds to taps and shows the
    // ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(34.dp).background(iconBg, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            Icon(imageVector = icon, contentDescription = null, tint = iconColor, modifier = Modifier.size(18.dp))
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The weighted column takes the spare width, keeping the value and chevron at the right
        // edge; an empty value still leaves the 8dp gap before the chevron.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            Text(text = description, color = darkMuted, fontSize = 11.5.sp)
        }
        Text(text = value, color = darkCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.width(8.dp))
        Icon(imageVector = Icons.Default.ChevronRight, contentDescription = null, tint = darkMuted, modifier = Modifier.size(14.dp))
    }
    // The divider sits outside the clickable row, so it is not part of the tap area.
    if (showDivider) SettingsDivider()
}
