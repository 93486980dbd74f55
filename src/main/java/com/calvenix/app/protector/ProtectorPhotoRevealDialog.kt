/*
 * Shows a full-width modal card listing what a photo's embedded metadata exposes: a GPS location
 * card, a thumbnail with date taken and device lines, and a note that these details are removed. A
 * coroutine counts `remaining` down from 10 once per second and calls `request.onClose` at zero.
 * Tapping the card sets `frozen`, which stops the countdown and drops the number from the OK
 * label. Back press and outside taps are turned off, so the dialog closes only through the OK
 * button or the countdown. The private helpers render one icon-label-value line and build a date
 * text with an absolute and a relative part.
 */
package com.calvenix.app.protector

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkGlassBrd
import com.calvenix.app.ui.theme.darkInk
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.calvenixTypography
import com.calvenix.app.ui.theme.DarkBg2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

// Photo reveal popup sub-view
private val CyanColor = Color(0xFF36E6E0)
/**
 * Accent colours for the sections: red for location, violet for the date, blue for the device and
 * the end of the OK gradient, green for the note, cyan for the header and the start of the
 * gradient.
 */
private val VioletColor = Color(0xFF8B6BFF)
private val BlueColor = Color(0xFF4D8BFF)
private val RedColor = Color(0xFFFF6B81)
private val AmberColor = Color(0xFFFFCF6B)
private val GreenColor = Color(0xFF2EE6A6)

/**
 * Never removes itself from the screen; every exit calls `request.onClose`, and the caller decides
 * what closing means.
 */
@Composable
fun ProtectorPhotoRevealDialog(request: PhotoRevealRequest) {
    val context = LocalContext.current

    // 10-second auto-dismiss countdown.
    var remaining by remember { mutableStateOf(10) }
    // Set to true by a tap on the card and never set back to false here, so a freeze lasts as long
    // as this composition.
    var frozen by remember { mutableStateOf(false) }
    // Keyed on `frozen`, so the tap cancels the running countdown and starts a new effect that
    // returns at once. Because `remaining` is remembered, a restart would resume from the current
    // count rather than from 10.
    LaunchedEffect(frozen) {
        if (frozen) return@LaunchedEffect
        while (remaining > 0) {
            delay(1000)
            // Checked again after each wait, so a tick that finishes after the freeze is never
            // counted.
            if (frozen) return@LaunchedEffect
            // Each decrement recomposes the OK label. Starting at 10, ten waits of 1000 ms bring
            // it to 0, so the dialog closes about ten seconds after it first appears.
            remaining -= 1
        }
        // Reached only when the loop runs out without a freeze.
        request.onClose()
    }

    // `usePlatformDefaultWidth = false` makes the card's 92% width relative to the whole window
    // rather than the platform's narrower dialog width.
    Dialog(
        onDismissRequest = { /* closing only via the OK button or the countdown */ },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // The translucent dark background with rounded corners and a thin border forms the card,
        // and the inner padding is applied after the click area so the whole card surface responds
        // to taps.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xF2141C2E))
                .border(1.dp, darkGlassBrd, RoundedCornerShape(24.dp))
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() }
                ) { frozen = true } // tapping freezes the auto-dismiss
                .padding(20.dp)
        ) {
            // Header: eye icon + title + subtitle.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(CyanColor.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Visibility,
                        contentDescription = null,
                        tint = CyanColor,
                        modifier = Modifier.size(22.dp)
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    // All visible texts come from `CalvenixLocaleManager` by key, with the English
                    // wording passed alongside each key.
                    Text(
                        text = CalvenixLocaleManager.zString("prot_reveal_title", "What this photo reveals"),
                        color = Color.White,
                        fontSize = 19.sp,
                        fontFamily = calvenixTypography.headlineLarge.fontFamily,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = CalvenixLocaleManager.zString("prot_reveal_sub", "Hidden inside the file — before calvenix cleans it"),
                        color = darkMuted,
                        fontSize = 12.sp
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // Location card (only when GPS was present).
            if (request.meta.hasLocation) {
                // The `!!` relies on `hasLocation` being true only when both `lat` and `lng` are
                // set; a null here would throw during composition.
                val lat = request.meta.lat!!
                val lng = request.meta.lng!!
                // `Locale.US` keeps a dot as the decimal mark so it cannot be confused with the
                // comma between the two values. Five decimals: 48.8583701 and 2.2944813 become
                // "48.85837, 2.29448".
                val coords = String.format(Locale.US, "%.5f, %.5f", lat, lng)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(DarkBg2)
                        .border(1.dp, RedColor.copy(alpha = 0.20f), RoundedCornerShape(16.dp))
                        .clickable {
                            // Open in the user's default map app (geo: URI).
                            try {
                                // Built from the raw `Double` values, not the rounded `coords`, so
                                // the map gets full precision. The `q` part asks the map app to
                                // drop a pin at the same point.
                                val geo = Uri.parse("geo:$lat,$lng?q=$lat,$lng")
                                context.startActivity(Intent(Intent.ACTION_VIEW, geo))
                            } catch (e: Exception) {
                                // Fallback to a web maps link if no app handles geo:.
                                val web = Uri.parse("https://www.google.com/maps/search/?api=1&query=$lat,$lng")
                                // Reached when `startActivity` throws, for example when no
                                // installed app accepts the geo scheme; this link opens in
                                // whatever handles https.
                                context.startActivity(Intent(Intent.ACTION_VIEW, web))
                            }
                        }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Weight 1 gives this group all the width left over, pushing the "See on map"
                    // badge to the right edge.
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(42.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(RedColor.copy(alpha = 0.14f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Default.Place, contentDescription = null, tint = RedColor, modifier = Modifier.size(22.dp))
                        }
                        Spacer(Modifier.width(14.dp))
                        Column {
                            Text(
                                text = CalvenixLocaleManager.zString("prot_reveal_location", "Location"),
                                color = darkMuted,
                                fontSize = 11.sp
                            )
                            // A resolved place name is preferred; when there is none, the rounded
                            // coordinates take the headline instead.
                            Text(
                                text = request.place ?: coords,
                                color = Color.White,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold,
                                lineHeight = 20.sp
                            )
                            // When a place name is shown, the coordinates still appear beneath it
                            // in smaller muted text.
                            if (request.place != null) {
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    text = coords,
                                    color = darkMuted,
                                    fontSize = 12.sp
                                )
                            }
                        }
                    }
                    // A small red badge with the "See on map" label. It has no click handler of
                    // its own, so tapping it falls through to the click handler of the whole
                    // location row.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(RedColor.copy(alpha = 0.12f))
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    ) {
                        Text(CalvenixLocaleManager.zString("prot_reveal_see_map", "See on map"), color = RedColor, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
                    }
                }

                Spacer(Modifier.height(16.dp))
            }

            // Thumbnail + When + Device.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Coil decodes the image straight from `request.photoBytes`. Crop fills the 64 dp
                // square, cutting off the longer side instead of letterboxing.
                AsyncImage(
                    model = ImageRequest.Builder(context).data(request.photoBytes).build(),
                    contentDescription = null,
                    modifier = Modifier
                        .size(64.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0x22000000)),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(14.dp))
                // Takes the width beside the thumbnail. Each line appears only when its value is
                // present, so with neither a date nor a device this column is empty.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The timestamp in milliseconds is turned into display text by `formatDate`.
                    request.meta.dateTakenMillis?.let { millis ->
                        InfoLine(Icons.Default.CalendarMonth, VioletColor, CalvenixLocaleManager.zString("prot_reveal_date", "Date taken"), formatDate(context, millis))
                    }
                    request.meta.deviceLabel?.let { label ->
                        InfoLine(Icons.Default.PhoneAndroid, BlueColor, CalvenixLocaleManager.zString("prot_reveal_device", "Device"), label)
                    }
                }
            }

            Spacer(Modifier.height(16.dp))

            // "calvenix removes this" note.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GreenColor.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                    .border(1.dp, GreenColor.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The shield emoji is a plain text glyph; `Top` alignment keeps it level with the
                // first line when the note wraps.
                Text("🛡️", fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    text = CalvenixLocaleManager.zString(
                        "prot_reveal_note",
                        "calvenix strips all of this out before the photo is encrypted and sent — the person you send it to sees none of it."
                    ),
                    color = Color(0xFFC9F4E6),
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp
                )
            }

            Spacer(Modifier.height(18.dp))

            // OK button — gradient, with auto-dismiss countdown label.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(13.dp))
                    .background(
                        androidx.compose.ui.graphics.Brush.linearGradient(
                            listOf(CyanColor, BlueColor)
                        )
                    )
                    .clickable(
                        indication = null,
                        interactionSource = remember { MutableInteractionSource() }
                    ) { request.onClose() }
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                // Looked up inside the button content, so the label follows whatever text the
                // locale manager returns at each recomposition.
                val okLabel = CalvenixLocaleManager.zString("prot_reveal_ok", "OK, got it")
                // While counting, the label reads like "OK, got it  (7)", with two spaces before
                // the number. Once frozen, only the bare label remains.
                Text(
                    text = if (frozen) okLabel else "$okLabel  ($remaining)",
                    color = Color(0xFF05101F),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Renders an icon tinted with the accent colour, then a muted small label above a brighter
 * semibold value.
 */
@Composable
private fun InfoLine(icon: ImageVector, accent: Color, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = accent, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Column {
            Text(text = label, color = darkMuted, fontSize = 10.5.sp, lineHeight = 12.sp)
            Text(text = value, color = darkInk, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, lineHeight = 16.sp)
        }
    }
}

// "12 Jun 2024 · 3 days ago"
private fun formatDate(context: Context, millis: Long): String {
    // Relative part uses whole 24-hour periods since the timestamp, not calendar days.
    val date = Date(millis)
    val absolute = SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(date)
    // 86,400,000 is the number of milliseconds in a day. Integer division rounds down: 3.5 days
    // elapsed (302,400,000 ms) gives 3, and a photo taken 23 hours ago gives 0 even if that was
    // yesterday's date.
    val days = ((System.currentTimeMillis() - millis) / 86_400_000L).toInt()
    // Zero or negative values, including timestamps in the future, show as "today". Exactly one
    // shows as "yesterday", and anything larger uses the days-ago text.
    val rel = when {
        days <= 0 -> CalvenixLocaleManager.getZString(context, "prot_reveal_today", "today")
        days == 1 -> CalvenixLocaleManager.getZString(context, "prot_reveal_yesterday", "yesterday")
        else -> {
            // Substituted with plain `replace` rather than `String.format`, so any other percent
            // signs in a translation pass through unchanged: "%d days ago" with 3 gives "3 days
            // ago".
            val fmt = CalvenixLocaleManager.getZString(context, "prot_reveal_days_ago", "%d days ago")
            // If the translated text has no placeholder, the number is put in front instead.
            if (fmt.contains("%d")) fmt.replace("%d", days.toString()) else "$days $fmt"
        }
    }
    // The absolute date comes from the device's default locale, and a middle dot joins it to the
    // relative part, for example "12 Jun 2024 · 3 days ago".
    return "$absolute · $rel"
}
