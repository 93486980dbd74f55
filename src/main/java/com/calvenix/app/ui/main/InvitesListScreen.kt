/*
 * Renders the invites list in Compose: a search field filters the given invites, each match is
 * drawn as a ticket row, and a bottom menu sheet plus QR and delete dialogs act on one invite at a
 * time. All state lives in remembered MutableStates inside InvitesListScreen. The sheet receives
 * the show flag and the selected invite as state holders and writes them directly, and its
 * callbacks set qrInvite or deleteTarget, whose non-null value makes the matching dialog appear.
 * Expiry and delete requests go through one remembered CalvenixApiClient on the screen's coroutine
 * scope, each handed onInviteChange. Top-level composable lambdas hold the fixed dialog labels.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.Canvas
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.theme.darkGlass
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixInvite
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkRed

// Small magnifier glyph: a ring with a short handle towards the bottom-right corner.
internal val canvasIcon: @Composable () -> Unit = {
    Canvas(modifier = Modifier.size(14.dp)) {
        // On a 14dp canvas the radius is 7 - 1 = 6dp; the 1.8dp stroke is centred on that path, so
        // it reaches 6.9dp and still fits inside the 7dp half-width.
        drawCircle(
            color = darkMuted,
            radius = size.minDimension / 2f - 1.dp.toPx(),
            style = Stroke(width = 1.8.dp.toPx())
        )
        // The handle runs from 75% of each side to the far corner, from (10.5, 10.5) to (14, 14)
        // dp at this size, with round caps on both ends.
        drawLine(
            color = darkMuted,
            start = Offset(size.width * 0.75f, size.height * 0.75f),
            end = Offset(size.width, size.height),
            strokeWidth = 1.8.dp.toPx(),
            cap = StrokeCap.Round
        )
    }
}

/**
 * Emits no UI at all, so calling it after the empty-search message adds nothing to the layout.
 */
internal val emptyContent: @Composable () -> Unit =
    {}

/**
 * The button labels are typed with a RowScope receiver so they can be passed straight into a
 * TextButton content slot.
 */
private val invCancelText: @Composable RowScope.() -> Unit = {
    Text(
        CalvenixLocaleManager.zString("INV_CANCEL", "Cancel"),
        color = Color.Gray
    )
}

    internal val doneText: @Composable RowScope.() -> Unit = {
        Text(CalvenixLocaleManager.zString("INV_DONE", "Done"), color = darkCyan)
    }

    /**
     * Fills the dialog width and centres its text, so the title sits over the centred QR image
     * below it.
     */
    internal val qrTitleText: @Composable () -> Unit = {
        Text(
            CalvenixLocaleManager.zString("INV_QR_TITLE", "Invite QR Code"),
            modifier = Modifier.fillMaxWidth(),
            color = Color.White,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center
        )
    }

    internal val deleteText: @Composable RowScope.() -> Unit = {
        Text(CalvenixLocaleManager.zString("delete", "Delete"), color = darkRed)
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(CalvenixLocaleManager.zString("cancel", "Cancel"), color = Color.Gray)
    }

    /**
     * Title and body lambdas have no receiver because AlertDialog's title and text slots take
     * plain composables.
     */
    internal val deleteTitleText: @Composable () -> Unit = {
        Text(
            CalvenixLocaleManager.zString("confirm_delete_title", "Delete Invite"),
            color = Color.White
        )
    }

    internal val deleteMessageText: @Composable () -> Unit = {
        Text(
            CalvenixLocaleManager.zString(
                "confirm_delete_msg",
                "Are you sure you want to delete this invite? This action cannot be undone."
            ),
            color = Color.Gray
        )
    }

/**
 * The Invites tab once invites exist: a search over code and contact name, one ticket per invite
 * (tap to edit, long press or ⋮ for the menu: QR code, edit, expiry, delete), and the buttons to
 * create or accept an invite. onInviteChange reloads the list after a change made here.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun InvitesListScreen(
    invites: List<CalvenixInvite>,
    onReload: () -> Unit,
    onCreateInvite: () -> Unit,
    onAcceptInvite: () -> Unit,
    onInviteChange: () -> Unit,
    onInviteClick: (CalvenixInvite) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one client instance survives recompositions; both the expiry and the delete
    // paths use it.
    val client = remember { CalvenixApiClient() }
    val query = remember { mutableStateOf("") }
    // Kept apart from showMenuSheet: closing the sheet clears only the flag, so the selection is
    // still set when the expiry request runs after the sheet hides.
    val selectedInviteForMenu = remember { mutableStateOf<CalvenixInvite?>(null) }
    val showMenuSheet = remember { mutableStateOf(false) }
    // A non-null value shows the matching dialog, and setting it back to null dismisses it.
    val qrInvite = remember { mutableStateOf<CalvenixInvite?>(null) }
    val deleteTarget = remember { mutableStateOf<CalvenixInvite?>(null) }
    // Recomputed on every recomposition. A blank query keeps every invite; otherwise the trimmed
    // query is matched case-insensitively against the code or the contact name. A null contactName
    // never matches, and a query of " ab " matches a code "XAB12".
    val shown = invites.filter {
        query.value.isBlank() || it.code.contains(query.value.trim(), true) || (it.contactName?.contains(query.value.trim(), true) == true)
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // The count comes from the unfiltered list, so it stays the same while the user
            // searches.
            Text(
                CalvenixLocaleManager.zString("[INVITES_LIST_TITLE]", "Invites") + " (${invites.size})",
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f)
            )
            IconButton(onClick = onReload) { Icon(Icons.Default.Refresh, contentDescription = "Reload", tint = darkMuted) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            Pill(CalvenixLocaleManager.zString("[INVITES_LIST_NEW]", "New invite"), true, onCreateInvite)
            Pill(CalvenixLocaleManager.zString("[INVITES_LIST_ACCEPT]", "Accept invite"), false, onAcceptInvite)
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(darkGlass)
                .border(1.dp, darkLine, RoundedCornerShape(14.dp)).padding(horizontal = 12.dp)
        ) {
            canvasIcon()
            androidx.compose.foundation.text.BasicTextField(
                value = query.value,
                onValueChange = { query.value = it },
                singleLine = true,
                textStyle = androidx.compose.ui.text.TextStyle(color = Color.White, fontSize = 14.sp),
                cursorBrush = androidx.compose.ui.graphics.SolidColor(darkCyan),
                modifier = Modifier.weight(1f).padding(start = 10.dp, top = 12.dp, bottom = 12.dp)
            )
        }
        Spacer(Modifier.height(10.dp))
        // The message sits above the list, which is still composed with zero rows. It also shows
        // when the invites list itself is empty, not only when the search excludes everything.
        if (shown.isEmpty()) {
            Text(CalvenixLocaleManager.zString("[INVITES_LIST_NONE]", "No invites match your search."), color = darkMuted, fontSize = 14.sp)
            emptyContent()
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.weight(1f)) {
            // Keying by id keeps each row's state attached to its invite when the list changes.
            // Ids must be unique, because LazyColumn rejects duplicate keys.
            items(shown, key = { it.id }) { invite ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(TicketShape())
                        .background(darkGlass)
                        .border(1.dp, darkLine, TicketShape())
                        .combinedClickable(
                            onClick = { onInviteClick(invite) },
                            onLongClick = { selectedInviteForMenu.value = invite; showMenuSheet.value = true }
                        )
                        .padding(horizontal = 18.dp, vertical = 14.dp)
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(invite.code, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                        Text(invite.contactName ?: CalvenixLocaleManager.zString("[INVITES_LIST_ANYONE]", "Anyone with the code"), color = darkMuted, fontSize = 13.sp)
                        // A null, zero or negative maxUsers shows as ∞. With 3 active users, a
                        // maxUsers of 10 gives "3/10" and a maxUsers of 0 gives "3/∞".
                        val users = "${invite.currentActivateUsers}/" + (invite.maxUsers?.takeIf { it > 0 }?.toString() ?: "∞")
                        // A null status or expiry is dropped by listOfNotNull before joining with
                        // " · ". The expiry is cut to its first ten characters, which is the date
                        // part of an ISO-8601 date-time. A null status compares unequal to
                        // "Active", so the line falls back to the muted colour.
                        Text(
                            listOfNotNull(invite.status, users, invite.expireAfterDateTime?.take(10)).joinToString(" · "),
                            color = if (invite.status.equals("Active", true)) darkCyan else darkMuted, fontSize = 12.sp
                        )
                    }
                    IconButton(onClick = { selectedInviteForMenu.value = invite; showMenuSheet.value = true }) {
                        Icon(Icons.Default.MoreVert, contentDescription = "Menu", tint = darkMuted)
                    }
                }
            }
        }
    }

    // Expiry changes are given the selection state holder rather than an invite, so the request
    // reads whatever invite is selected when it runs.
    InviteMenuSheet(showMenuSheet, selectedInviteForMenu,
        onQr = { qrInvite.value = it },
        onEdit = onInviteClick,
        onExpiry = { days -> scope.launch { updateInviteExpiry(client, days, onInviteChange, context, selectedInviteForMenu) } },
        onDelete = { deleteTarget.value = it }
    )

    qrInvite.value?.let { inv ->
        val qr = remember(inv.code) { inviteQrBitmap(inv.code, 512) }
        AlertDialog(
            onDismissRequest = { qrInvite.value = null },
            title = qrTitleText,
            text = {
                Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                    // The padded white box gives the dark modules a light margin against the dark
                    // dialog background.
                    Box(Modifier.clip(RoundedCornerShape(12.dp)).background(Color.White).padding(10.dp)) {
                        Image(qr.asImageBitmap(), contentDescription = inv.code, modifier = Modifier.size(200.dp))
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(inv.code, color = Color.White, fontFamily = FontFamily.Monospace, fontSize = 18.sp)
                }
            },
            confirmButton = { TextButton(onClick = { qrInvite.value = null }, content = doneText) },
            containerColor = Color(0xFF141C2E)
        )
    }
    // The invite is captured by let, so the launched delete still has it after deleteTarget is
    // cleared; clearing the target first closes the dialog right away.
    deleteTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = deleteTitleText,
            text = deleteMessageText,
            confirmButton = {
                TextButton(onClick = {
                    deleteTarget.value = null
                    scope.launch { deleteInvite(client, target, onInviteChange, context) }
                }, content = deleteText)
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }, content = cancelText) },
            containerColor = Color(0xFF141C2E)
        )
    }
}

/** The per-invite menu, a small sheet that a downward drag closes. */
@Composable
private fun InviteMenuSheet(
    showMenuSheet: androidx.compose.runtime.MutableState<Boolean>,
    selectedInviteForMenu: androidx.compose.runtime.MutableState<CalvenixInvite?>,
    onQr: (CalvenixInvite) -> Unit,
    onEdit: (CalvenixInvite) -> Unit,
    onExpiry: (String) -> Unit,
    onDelete: (CalvenixInvite) -> Unit
) {
    // The selection is read before the early return so the null check below can use it.
    val invite = selectedInviteForMenu.value
    val scope = rememberCoroutineScope()
    // Holds the sheet's vertical drag offset in pixels, and it survives while the sheet is hidden.
    val sheetOffsetY = remember { Animatable(0f) }
    // Placed before the early return so the effect stays in composition in both states; it
    // restarts each time the flag changes, on both opening and closing.
    LaunchedEffect(showMenuSheet.value) { snapSheetOffsetIfVisible(showMenuSheet.value, sheetOffsetY) }
    // Nothing is drawn unless the sheet is requested and an invite is selected.
    if (!showMenuSheet.value || invite == null) return
    // The translucent backdrop fills the screen, and tapping it hides the sheet.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable { showMenuSheet.value = false },
        contentAlignment = Alignment.BottomCenter
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(0, sheetOffsetY.value.roundToInt().coerceAtLeast(0)) }
                .clickable(enabled = false) {}
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Color(0xFF141C2E))
                .pointerInput(Unit) {
                    // Each drag delta is consumed and applied in its own coroutine. Drag end hands
                    // the offset and the show flag to closeOrResetSheet, while a cancelled drag
                    // only resets the offset.
                    detectDragGestures(
                        onDragEnd = { scope.launch { closeOrResetSheet(sheetOffsetY, showMenuSheet) } },
                        onDragCancel = { scope.launch { resetSheetOffset(sheetOffsetY) } },
                        onDrag = { change, amount -> change.consume(); scope.launch { dragSheet(sheetOffsetY, amount) } }
                    )
                }
                .padding(20.dp)
        ) {
            Text(invite.code, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.height(12.dp))
            // Every action hides the sheet before calling its callback, so the QR dialog or editor
            // opens with no menu left over it.
            MenuRow(CalvenixLocaleManager.zString("INV_QR_TITLE", "Invite QR Code")) { showMenuSheet.value = false; onQr(invite) }
            MenuRow(CalvenixLocaleManager.zString("[INVITES_MENU_EDIT]", "Edit invite")) { showMenuSheet.value = false; onEdit(invite) }
            Text(CalvenixLocaleManager.zString("INV_EXPIRES", "Expires after"), color = darkMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 10.dp, bottom = 6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A pill is marked selected when the invite's expireAfterNum equals that option's
                // string. Tapping it sends the option and then hides the sheet.
                INVITE_EXPIRY_DAYS.forEach { d ->
                    Pill(d + " " + CalvenixLocaleManager.zString("INV_DAYS", "days"), invite.expireAfterNum == d) { onExpiry(d); showMenuSheet.value = false }
                }
            }
            Spacer(Modifier.height(6.dp))
            MenuRow(CalvenixLocaleManager.zString("delete", "Delete"), darkRed) { showMenuSheet.value = false; onDelete(invite) }
        }
    }
}

@Composable
private fun MenuRow(label: String, color: Color = Color.White, onClick: () -> Unit) {
    // Padding is applied after clickable, so the touch target includes the 12dp vertical padding
    // across the full width.
    Text(label, color = color, fontSize = 16.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp))
}
