/*
 * Shows the active profile's stored missed calls and lets the user delete them one by one or all
 * at once. The profile id comes from the session or, with no active account, from secure storage.
 * MissedCallStore is read for that id and read again whenever its change counter moves, so deletes
 * made through the store redraw the list without any local bookkeeping. The header holds a back
 * control and, only for a non-empty list, a clear-all action. The list items come from
 * missedCallItemContent, which gets the same list, context and profile id.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhoneMissed
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.SessionManager
import com.calvenix.app.service.MissedCallStore
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkGlass
import com.calvenix.app.ui.theme.DarkInk
import com.calvenix.app.ui.theme.DarkMuted
import com.calvenix.app.ui.theme.DarkRed
import com.calvenix.crypto.SecureStorageManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The active profile's missed, declined and cancelled calls, newest first; each can be deleted. */
@Composable
fun MissedCallsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // With no active account, the last logged-in profile id is read from secure storage once and
    // kept across recompositions; it is used only when activeAccount or its profileid is null.
    val pid = SessionManager.activeAccount?.profileid
        ?: remember { SecureStorageManager(context).getLastLoggedInProfileId() }
    // Every record or delete bumps the counter, which re-reads the list.
    val changes by MissedCallStore.changes.collectAsState()
    // Keyed on both values: switching profiles or any store change reads the list again, while
    // other recompositions reuse the previous result.
    val calls: List<Any?> = remember(pid, changes) { MissedCallStore.list(context, pid) }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 16.dp, top = 10.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow and title form one tap target; passing null as the indication draws
            // no ripple, and the remembered interaction source keeps one instance between
            // recompositions.
            Row(
                modifier = Modifier.clickable(remember { MutableInteractionSource() }, null) { onBack() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(18.dp), tint = Color.White)
                Spacer(Modifier.width(6.dp))
                Text(CalvenixLocaleManager.zString("missed_calls_title", "Missed calls"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            // The weighted spacer pushes the clear-all action to the right edge.
            Spacer(Modifier.weight(1f))
            // Clear all is hidden on an empty list, so the header then shows only the back
            // control.
            if (calls.isNotEmpty()) {
                Text(
                    CalvenixLocaleManager.zString("missed_calls_clear", "Clear all"),
                    color = DarkCyan, fontSize = 13.sp,
                    modifier = Modifier.clickable { MissedCallStore.clearAll(context, pid) }.padding(8.dp),
                )
            }
        }
        if (calls.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(CalvenixLocaleManager.zString("missed_calls_empty", "No missed calls"), color = DarkMuted, fontSize = 14.sp)
            }
        } else {
            // Every element is cast to MissedCall here, so the list must hold only those. The key
            // text joins call id and timestamp, for example call 7 at 1000 gives "7_1000". Two
            // calls sharing both values would give equal keys, which LazyColumn does not allow.
            val keyAt = MissedCallKeyAt({ (it as MissedCallStore.MissedCall).let { c -> "${c.callId}_${c.timestamp}" } }, calls)
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Where keyAt yields null, the position itself becomes the key, so such an item
                // keeps no identity of its own when the list shifts.
                items(
                    count = calls.size,
                    key = { index -> keyAt(index) ?: index },
                    contentType = MissedCallContentTypeAt(MissedCallNoContentType, calls),
                    itemContent = missedCallItemContent(calls, context, pid),
                )
            }
        }
    }
}

/** One missed call: video or voice, who, why and when, and a delete button. */
@Composable
fun MissedCallRow(call: MissedCallStore.MissedCall, onDelete: () -> Unit) {
    // Any reason outside the three named cases is shown as No answer.
    val reason = when (call.reason) {
        MissedCallStore.Reason.DECLINED -> CalvenixLocaleManager.zString("missed_reason_declined", "Declined")
        MissedCallStore.Reason.CANCELLED -> CalvenixLocaleManager.zString("missed_reason_cancelled", "Cancelled by caller")
        MissedCallStore.Reason.BLOCKED -> CalvenixLocaleManager.zString("missed_reason_blocked", "Blocked")
        else -> CalvenixLocaleManager.zString("missed_reason_no_answer", "No answer")
    }
    // Formats day, short month name and 24-hour time in the device locale. Remembering per
    // timestamp avoids building a SimpleDateFormat on every recomposition.
    val time = remember(call.timestamp) {
        SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault()).format(Date(call.timestamp))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(DarkGlass)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A round badge with a faint red fill; video calls get a camera icon, all others the
        // missed-phone icon.
        Box(
            modifier = Modifier.size(38.dp).clip(CircleShape).background(DarkRed.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (call.video) Icons.Filled.Videocam else Icons.Filled.PhoneMissed,
                contentDescription = null, tint = DarkRed, modifier = Modifier.size(20.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        // Takes all the width left over, so the delete button stays at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            // ifEmpty replaces only a zero-length name, so a name made of spaces is shown as is.
            // Long names are cut to one line with an ellipsis.
            Text(call.name.ifEmpty { "Unknown" }, color = DarkInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("$reason · $time", color = DarkMuted, fontSize = 12.sp)
        }
        // onDelete is supplied by the caller; this row does not touch the store itself.
        IconButton(onClick = onDelete) {
            Icon(Icons.Filled.Delete, contentDescription = CalvenixLocaleManager.zString("delete", "Delete"), tint = DarkMuted)
        }
    }
}
