/*
 * Shows a modal Compose dialog that lists the metadata fields found in a DocRevealRequest and
 * calls onClose after a 10-second countdown. A LaunchedEffect keyed on the frozen flag drives the
 * countdown, and a tap anywhere on the card sets that flag, which restarts the effect so that it
 * returns at once. After that, only the OK button calls onClose. Each non-blank field of
 * request.meta is drawn through the private DocRow helper in a fixed order, each with its own icon
 * and accent colour. Back press and outside taps do nothing, so the countdown and the OK button
 * are the only ways the dialog asks to close.
 */
package com.calvenix.app.protector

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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Person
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkGlassBrd
import com.calvenix.app.ui.theme.darkInk
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.calvenixTypography
import kotlinx.coroutines.delay

// Accent colours used only inside this dialog.
private val CyanColor = Color(0xFF36E6E0)
private val BlueColor = Color(0xFF4D8BFF)
private val VioletColor = Color(0xFF8B6BFF)
private val RedColor = Color(0xFFFF6B81)
private val GreenColor = Color(0xFF2EE6A6)
private val AmberColor = Color(0xFFFFCF6B)

/**
 * Dialog explaining the document metadata calvenix is about to strip. The 10-second
 * auto-close counts down only while the dialog is showing; once the user touches it
 * the countdown freezes and they must press OK to close.
 */
@Composable
fun ProtectorDocRevealDialog(request: DocRevealRequest) {
    // Each field of m is tested with isNullOrBlank before it is shown, so only a non-empty value
    // ever reaches DocRow.
    val m = request.meta
    // The countdown ticks only while the dialog is on screen.
    // A user touch freezes it; OK closes.
    var remaining by remember { mutableStateOf(10) }
    // Nothing shown here resets frozen to false, so once the user touches the card the countdown
    // stays stopped for the rest of this composition. Both values are remembered without keys, so
    // a fresh composition of the dialog starts again at 10 and unfrozen.
    var frozen by remember { mutableStateOf(false) }
    // Setting frozen to true cancels the running coroutine, which interrupts its delay, and starts
    // a new one that exits on the next line. The check after each delay also stops a tick that
    // wakes after the touch from counting down.
    LaunchedEffect(frozen) {
        if (frozen) return@LaunchedEffect
        // With remaining at 10, the loop runs ten one-second delays, taking the label from (10)
        // down to (1) and then to 0. The loop then ends and onClose runs after about 10 seconds.
        // If remaining were already 0, onClose would run straight away.
        while (remaining > 0) {
            delay(1000)
            if (frozen) return@LaunchedEffect
            remaining--
        }
        // The dialog keeps no visibility flag of its own, so whether it actually disappears
        // depends on what onClose does.
        request.onClose()   // auto-close at 0
    }
    // Turning off usePlatformDefaultWidth lets the card's fillMaxWidth(0.92f) decide the width
    // instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = { /* only OK or the countdown closes the dialog */ },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // The clickable has no ripple (indication is null), so the freeze happens silently. Taps
        // on the OK box are handled by that box's own clickable.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .clip(RoundedCornerShape(24.dp))
                .background(Color(0xF2141C2E))
                .border(1.dp, darkGlassBrd, RoundedCornerShape(24.dp))
                .clickable(          // any touch freezes the countdown
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { frozen = true }
                .padding(20.dp)
        ) {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This is a circular 40 dp badge tinted with cyan at 14% alpha, with the eye icon
                // centred inside it.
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
                        modifier = Modifier.size(22.dp),
                        tint = CyanColor
                    )
                }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        CalvenixLocaleManager.zString("prot_doc_title", "What this document reveals"),
                        color = Color.White,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = calvenixTypography.headlineLarge.fontFamily
                    )
                    // The file name is limited to one line, and the default overflow clips a long
                    // name rather than wrapping it.
                    Text(
                        request.fileName,
                        color = darkMuted,
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
            }

            // The rows column below is capped at 320 dp high and scrolls when there are more rows
            // than fit in that space.
            Spacer(Modifier.height(16.dp))

            // The revealed rows — only those actually present.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Rows appear in this fixed order: user path, author, last modified by, company,
                // manager, created, modified. Any null or blank field produces no row.
                if (!m.userPath.isNullOrBlank()) {
                    DocRow(Icons.Default.Computer, RedColor,
                        CalvenixLocaleManager.zString("prot_doc_userpath", "Computer / user"), m.userPath)
                }
                if (!m.author.isNullOrBlank()) {
                    DocRow(Icons.Default.Person, VioletColor,
                        CalvenixLocaleManager.zString("prot_doc_author", "Author"), m.author)
                }
                // The last-modified row is skipped when its value exactly matches the author. For
                // example, author "A" with lastModifiedBy "A" shows one row. A case difference
                // such as "a" still shows both.
                if (!m.lastModifiedBy.isNullOrBlank() && m.lastModifiedBy != m.author) {
                    DocRow(Icons.Default.Person, BlueColor,
                        CalvenixLocaleManager.zString("prot_doc_lastmod", "Last modified by"), m.lastModifiedBy)
                }
                if (!m.company.isNullOrBlank()) {
                    DocRow(Icons.Default.Business, AmberColor,
                        CalvenixLocaleManager.zString("prot_doc_company", "Company"), m.company)
                }
                // Manager uses the same amber accent as company. Created and modified below both
                // use green.
                if (!m.manager.isNullOrBlank()) {
                    DocRow(Icons.Default.Person, AmberColor,
                        CalvenixLocaleManager.zString("prot_doc_manager", "Manager"), m.manager)
                }
                if (!m.created.isNullOrBlank()) {
                    DocRow(Icons.Default.CalendarMonth, GreenColor,
                        CalvenixLocaleManager.zString("prot_doc_created", "Created"), m.created)
                }
                if (!m.modified.isNullOrBlank()) {
                    DocRow(Icons.Default.CalendarMonth, GreenColor,
                        CalvenixLocaleManager.zString("prot_doc_modified", "Modified"), m.modified)
                }
            }

            Spacer(Modifier.height(16.dp))

            // Reassurance note.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GreenColor.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                    .border(1.dp, GreenColor.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The shield emoji is a literal and does not go through the locale lookup.
                Text("🛡️", fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    CalvenixLocaleManager.zString(
                        "prot_doc_note",
                        "calvenix clears all of this before the file is encrypted and sent — the person you send it to sees none of it."
                    ),
                    color = Color(0xFFC9F4E6),
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp
                )
            }

            // The OK box's clickable calls onClose directly, whether or not the countdown is
            // frozen.
            Spacer(Modifier.height(18.dp))

            // OK button with live seconds-remaining countdown.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(13.dp))
                    .background(Brush.linearGradient(listOf(CyanColor, BlueColor)))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { request.onClose() }   // closes immediately
                    .padding(vertical = 14.dp),
                contentAlignment = Alignment.Center
            ) {
                // When frozen, the label drops the seconds suffix because the number would no
                // longer change. When not frozen, it ends in two spaces and the remaining count.
                // For example, three seconds after opening it reads "OK, got it  (7)".
                val label = if (frozen) {
                    CalvenixLocaleManager.zString("prot_reveal_ok", "OK, got it")
                } else {
                    "${CalvenixLocaleManager.zString("prot_reveal_ok", "OK, got it")}  ($remaining)"
                }
                // The dark text colour keeps the label readable on the cyan-to-blue gradient
                // behind it.
                Text(label, color = Color(0xFF05101F), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * DocRow draws one metadata entry as a 34 dp tile holding the icon in the accent colour at 12%
 * alpha, followed by the label above the value.
 */
@Composable
private fun DocRow(icon: ImageVector, accent: Color, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(accent.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = accent)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column the width left after the tile and spacer, so a long value
        // such as a file path wraps within that width instead of pushing past the card edge.
        Column(modifier = Modifier.weight(1f)) {
            // The label is smaller and muted, and the semi-bold value below it in darkInk carries
            // the emphasis.
            Text(label, color = darkMuted, fontSize = 11.5.sp)
            Text(
                value,
                color = darkInk,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp
            )
        }
    }
}
