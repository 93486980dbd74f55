/*
 * Draws the control tab as one scrolling column: a title, a hint box that can be closed, two
 * tappable count cards and a centred link back to the contacts. ControlDashboard holds only the
 * hint's visibility itself. The counts come in as parameters, and every tap is passed straight to
 * the caller's callbacks. DashboardCard is the shared card layout, and each of the two calls gives
 * it its own title, subtitle, number and accent colour.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.calvenixFontSpaceGrotesk
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkGlass
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkRed
import com.calvenix.app.ui.theme.darkViolet

/**
 * The Invites tab once the user has contacts: one card for the invites (count), one for the missed
 * calls (count), a dismissible hint and a way back to the contacts.
 */
@Composable
fun ControlDashboard(
    invitesCount: Int,
    callCount: Int,
    onInvitesClick: () -> Unit,
    onCallsClick: () -> Unit,
    onDismissHint: () -> Unit,
    onGoToContacts: () -> Unit
) {
    // rememberSaveable keeps a closed hint closed across activity recreation. The dashboard itself
    // never sets the flag back to true. What else happens on dismiss is left to onDismissHint.
    var showHint by rememberSaveable { mutableStateOf(true) }
    // verticalScroll lets the column scroll when its content is taller than the screen. The 14 dp
    // spacedBy gap goes between each pair of children, the Spacer included, so the contacts link
    // sits 14 + 4 + 14 = 32 dp below the second card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Every visible string here goes through CalvenixLocaleManager.zString, with a lookup key
        // and an English default text.
        Text(
            CalvenixLocaleManager.zString("ctrl_title", "Control"),
            color = Color.White,
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = calvenixFontSpaceGrotesk
        )
        // When closed, the whole hint row leaves the layout, so the cards move up by the hint's
        // height plus one 14 dp gap.
        if (showHint) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(darkCyan.copy(alpha = 0.08f))
                    .border(1.dp, darkCyan.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the text all the width left after the icon. Long translations
                // therefore wrap instead of pushing the close icon off the row.
                Text(
                    CalvenixLocaleManager.zString("[CTRL_HINT]", "Your invites and missed calls live here. Chats are in Contacts."),
                    color = darkMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f)
                )
                // The local flag is cleared before onDismissHint runs, so the hint disappears on
                // the next recomposition even if the callback does nothing.
                Icon(
                    Icons.Default.Close,
                    contentDescription = CalvenixLocaleManager.zString("[CTRL_HINT_CLOSE]", "Dismiss"),
                    tint = darkMuted,
                    modifier = Modifier
                        .size(18.dp)
                        .clickable { showHint = false; onDismissHint() }
                )
            }
        }
        // The violet invites card. A tap anywhere on the card, padding included, calls
        // onInvitesClick.
        DashboardCard(
            title = CalvenixLocaleManager.zString("[CTRL_INVITES]", "Invites"),
            subtitle = CalvenixLocaleManager.zString("[CTRL_INVITES_SUB]", "Create, share and manage your invites"),
            count = invitesCount,
            accent = darkViolet,
            onClick = onInvitesClick
        )
        // The red missed-calls card. Its count is shown as given, so 0 shows as "0" and the card
        // is still drawn.
        DashboardCard(
            title = CalvenixLocaleManager.zString("[CTRL_CALLS]", "Missed calls"),
            subtitle = CalvenixLocaleManager.zString("[CTRL_CALLS_SUB]", "Calls you did not answer"),
            count = callCount,
            accent = darkRed,
            onClick = onCallsClick
        )
        Spacer(Modifier.height(4.dp))
        // clickable comes before padding, so the 8 dp padding around the link text is part of its
        // touch area.
        Text(
            CalvenixLocaleManager.zString("[CTRL_GO_CONTACTS]", "Go to contacts"),
            color = darkCyan,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clickable(onClick = onGoToContacts)
                .padding(8.dp)
        )
    }
}

/**
 * Draws one tappable card: a 44 dp circle holding the count, then title and subtitle, then a
 * chevron. clickable comes before padding(18.dp), so the whole rounded card is the touch target.
 */
@Composable
private fun DashboardCard(title: String, subtitle: String, count: Int, accent: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(darkGlass)
            .border(1.dp, darkLine, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .padding(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The circle uses the accent colour at 18% alpha, and the number on top of it is drawn in
        // the full accent.
        Box(
            modifier = Modifier.size(44.dp).clip(CircleShape).background(accent.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center
        ) {
            // count.toString() shows the number as it is, with no cap or formatting, e.g. 120
            // shows as "120".
            Text(count.toString(), color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets title and subtitle take all the width between the count circle and the
        // chevron.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = darkMuted, fontSize = 12.sp)
        }
        // The content description is null because the chevron only decorates; the card's texts
        // already say what it opens.
        Icon(Icons.Default.KeyboardArrowRight, contentDescription = null, tint = darkMuted)
    }
}
