package com.calvenix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.service.InAppBanner
import com.calvenix.app.service.NotificationNavigator
import com.calvenix.app.ui.theme.DarkGlassBrd
import com.calvenix.app.ui.theme.DarkInk
import com.calvenix.app.ui.theme.DarkMuted
import kotlinx.coroutines.delay

/**
 * Draws the foreground message banner of [InAppBanner] at the top of the screen. A tap opens
 * that chat; the banner goes away after a few seconds.
 */
@Composable
fun InAppBannerHost() {
    val banner = InAppBanner.current ?: return
    // Keyed on the banner, so a newer message restarts the timer.
    LaunchedEffect(banner) {
        delay(4_000)
        if (InAppBanner.current == banner) InAppBanner.dismiss()
    }
    Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xF2141C2E))
                .border(1.dp, DarkGlassBrd, RoundedCornerShape(18.dp))
                .clickable {
                    NotificationNavigator.request(banner.room, banner.profileId)
                    InAppBanner.dismiss()
                }
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Text(banner.title, color = DarkInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(banner.body, color = DarkMuted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
