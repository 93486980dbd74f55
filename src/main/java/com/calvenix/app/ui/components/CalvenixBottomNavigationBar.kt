package com.calvenix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.calvenix.app.R
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkGlass
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted

/**
 * The hub's bottom bar: Contacts, Invites, SecureBox and Settings. Once the user has contacts the
 * Invites tab opens the Control dashboard, so it is labelled and drawn as "Control".
 */
@Composable
fun CalvenixBottomNavigationBar(
    currentTab: CalvenixTab,
    onTabSelected: (CalvenixTab) -> Unit,
    hasContacts: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(darkGlass)
            .border(1.dp, darkLine, RoundedCornerShape(22.dp))
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        NavItem(CalvenixTab.CONTACTS, currentTab, R.raw.nav_contacts, CalvenixLocaleManager.zString("[NAV_CONTACTS]", "Contacts"), onTabSelected)
        if (hasContacts) {
            NavItem(CalvenixTab.INVITES, currentTab, R.raw.nav_control, CalvenixLocaleManager.zString("ctrl_title", "Control"), onTabSelected)
        } else {
            NavItem(CalvenixTab.INVITES, currentTab, R.raw.nav_tickets, CalvenixLocaleManager.zString("[NAV_INVITES]", "Invites"), onTabSelected)
        }
        NavItem(CalvenixTab.SECUREBOX, currentTab, R.raw.nav_securebox, CalvenixLocaleManager.zString("[NAV_SECUREBOX]", "SecureBox"), onTabSelected)
        NavItem(CalvenixTab.SETTINGS, currentTab, R.raw.nav_settings, CalvenixLocaleManager.zString("[NAV_SETTINGS]", "Settings"), onTabSelected)
    }
}

@Composable
private fun NavItem(
    tab: CalvenixTab,
    currentTab: CalvenixTab,
    icon: Int,
    label: String,
    onTabSelected: (CalvenixTab) -> Unit
) {
    val selected = tab == currentTab
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .clickable(remember { MutableInteractionSource() }, null) { onTabSelected(tab) }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        AsyncImage(
            model = ImageRequest.Builder(LocalContext.current)
                .data(icon)
                .decoderFactory(SvgDecoder.Factory())
                .build(),
            contentDescription = label,
            modifier = Modifier.size(24.dp).alpha(if (selected) 1f else 0.55f)
        )
        Spacer(Modifier.height(4.dp))
        Text(
            label,
            color = if (selected) darkCyan else darkMuted,
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
        Spacer(
            Modifier
                .padding(top = 4.dp)
                .size(width = 16.dp, height = 2.dp)
                .background(if (selected) darkCyan else Color.Transparent, RoundedCornerShape(1.dp))
        )
    }
}
