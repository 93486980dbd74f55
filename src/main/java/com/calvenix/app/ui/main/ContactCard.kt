/*
 * Draws one contact as a clickable row. The avatar is a gradient circle with the name's initial,
 * covered by the photo when an avatar URL results; a green dot is added when online. The middle
 * column shows the name and either the formatted last-message time or the username. A pill on the
 * right shows the room's unread count from UnreadTracker, capped at "99+". A tap calls onClick and
 * a long press calls onSelect, both through one combinedClickable.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calvenix.app.service.UnreadTracker
import com.calvenix.app.ui.theme.darkBlue
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkGlass
import com.calvenix.app.ui.theme.darkGreen
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkViolet
import com.calvenix.app.ui.theme.DarkBg2
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact

/**
 * One row of the contacts list: photo or initial, name, last-message time, unread badge and an
 * online dot. A tap opens the chat, a long press selects the contact.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ContactCard(
    contact: CalvenixContact,
    isOnline: Boolean,
    onClick: () -> Unit,
    onSelect: () -> Unit
) {
    // Same fallback chain as the chat title, but ending in "?" so the initial is never empty.
    val name = contact.groupName ?: contact.displayName ?: contact.toUsername ?: "?"
    val photo = contact.groupPhotoUrl ?: contact.contactPhotoUrl
    // A client built without arguments resolves the URL, remembered per photo value. An empty
    // result means no image is drawn.
    val photoUrl = remember(photo) { CalvenixApiClient().getAvatarUrl(photo) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(darkGlass)
            .border(1.dp, darkLine, RoundedCornerShape(18.dp))
            .combinedClickable(onClick = onClick, onLongClick = onSelect)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box {
            // Groups, detected by a non-null groupName, get a violet gradient; everyone else gets
            // cyan.
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(if (contact.groupName != null) listOf(darkViolet, darkBlue) else listOf(darkCyan, darkBlue))),
                contentAlignment = Alignment.Center
            ) {
                // The initial is drawn first, so the photo, when there is one, covers it inside
                // the same 46 dp circle.
                Text(name.take(1).uppercase(), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // Without a URL only the gradient and initial show.
                if (photoUrl.isNotEmpty()) {
                    AsyncImage(
                        model = photoUrl,
                        contentDescription = name,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.size(46.dp).clip(CircleShape)
                    )
                }
            }
            // The outer 12 dp circle in the background color, padded by 2 dp, leaves an 8 dp green
            // dot with a ring that separates it from the avatar.
            if (isOnline) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(DarkBg2)
                        .padding(2.dp)
                        .clip(CircleShape)
                        .background(darkGreen)
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The time takes precedence. With no last message the username shows, and with neither
            // the line is left out.
            val sub = contact.lastMessageAt?.let { formatContactTime(it) } ?: contact.toUsername.orEmpty()
            if (sub.isNotEmpty()) {
                Text(sub, color = darkMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Looked up by the contact's room.
        val unread = UnreadTracker.count(contact.room)
        // Zero or less hides the badge entirely.
        if (unread > 0) {
            Box(
                modifier = Modifier.clip(CircleShape).background(darkCyan).padding(horizontal = 8.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    if (unread > 99) "99+" else unread.toString(),
                    color = Color(0xFF05101F), fontSize = 12.sp, fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

// "2026-12-16T13:05:00" shows as "2026-12-16 13:05"; anything shorter is shown as it is.
private fun formatContactTime(raw: String): String =
    if (raw.length >= 16) raw.substring(0, 10) + " " + raw.substring(11, 16) else raw
