/*
 * Draws a modal bottom sheet of actions for one chat message: a bar of emoji reactions, then rows
 * for copy, reply, save, star, hide and delete. The caller's flags decide which rows appear, and
 * `myReactions` decides which emoji are highlighted. Every reaction chip and action row goes
 * through `act`, which runs the chosen callback first and then `onDismiss`, so any choice closes
 * the sheet. `ReactionChip` and `MsgActionRow` only draw and report clicks; all actual work is
 * left to the caller's lambdas.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager

/**
 * Message action sheet: a top REACTION BAR (frequent emoji + "+" to reveal more emoji) above a
 * list of labelled action rows (copy, reply, secure box, star, hide, delete).
 */

private val SbGreen = Color(0xFF2EE6A6)   // Secure Box tint
private val Gold = Color(0xFFFFD166)      // star tint
/**
 * Shared by both delete rows, so the label text and the icon are tinted red.
 */
private val DangerRed = Color(0xFFFF6B81)

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun MessageActionsSheet(
    isMine: Boolean,
    hasText: Boolean,
    canSaveAttachment: Boolean,
    isStarred: Boolean,
    myReactions: Set<String>,
    onReact: (String) -> Unit,
    onCopyText: () -> Unit,
    onReply: () -> Unit,
    onCopyToSecureBox: () -> Unit,
    onStar: () -> Unit,
    onHide: () -> Unit,
    onDeleteForMe: () -> Unit,
    onDeleteForEveryone: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open at full height, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Dismissing by swipe or outside tap calls only `onDismiss`, with no action callback.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = Color(0xFF141C2E),
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 28.dp),
        ) {
            // Remembered inside the sheet content, so the extra emoji row starts hidden whenever
            // the sheet is shown again.
            var moreReactions by remember { mutableStateOf(false) }

            // ── Reaction bar ─────────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(Color(0x14FFFFFF))
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // These five chips are always visible. A chip is highlighted when its emoji is in
                // `myReactions`.
                listOf("👍", "❤️", "😆", "😮", "💯").forEach { em ->
                    val selected = em in myReactions
                    // `onReact` receives the emoji whether or not it is already selected, so
                    // whether a tap adds or removes a reaction is up to the caller.
                    ReactionChip(em, selected) { act(onDismiss) { onReact(em) } }
                }
                // The weighted spacer takes up the leftover width, which pushes the "+" button to
                // the right end of the bar.
                Spacer(Modifier.weight(1f))
                // Tapping this only flips `moreReactions`; it never calls `onReact` or dismisses
                // the sheet, so the extra row can be opened and closed freely.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Color(0x1FFFFFFF))
                        .clickable { moreReactions = !moreReactions },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Add, contentDescription = "More reactions",
                        modifier = Modifier.size(22.dp), tint = Color.White)
                }
            }

            // The rest of the emoji set, revealed when the user taps "+".
            if (moreReactions) {
                // Six extra chips with 2.dp gaps. Their padding is wider than the bar's so they
                // roughly line up under its chips.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 22.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    listOf("😂", "😢", "🔥", "🎉", "👏", "🙏").forEach { em ->
                        val selected = em in myReactions
                        // Same handler as the main bar: the reaction fires first, then the sheet
                        // closes.
                        ReactionChip(em, selected) { act(onDismiss) { onReact(em) } }
                    }
                }
            }

            Spacer(Modifier.height(6.dp))

            // ── Action rows ──────────────────────────────────────────────────
            if (hasText) {
                // Shown only when `hasText` is true, so messages without text offer no copy
                // action.
                MsgActionRow(Icons.Default.ContentCopy,
                    CalvenixLocaleManager.zString("[CHAT_CTX_COPY]", "Copy text")) {
                    act(onDismiss, onCopyText)
                }
            }
            MsgActionRow(Icons.AutoMirrored.Filled.Reply,
                CalvenixLocaleManager.zString("[CHAT_CTX_REPLY]", "Reply")) {
                act(onDismiss, onReply)
            }
            // Shown only when `canSaveAttachment` is true. The icon background uses SbGreen's RGB
            // at a low alpha, which gives a faint green tile.
            if (canSaveAttachment) {
                MsgActionRow(Icons.Default.Inventory2,
                    CalvenixLocaleManager.zString("[CHAT_CTX_SECUREBOX]", "Copy to SecureBox"),
                    tint = SbGreen, iconBg = Color(0x1A2EE6A6)) {
                    act(onDismiss, onCopyToSecureBox)
                }
            }
            // The label depends on `isStarred`, but both cases call the same `onStar`, so the
            // caller must work out whether to star or unstar.
            MsgActionRow(Icons.Default.Star,
                if (isStarred) CalvenixLocaleManager.zString("[CHAT_CTX_UNSTAR]", "Unstar")
                else CalvenixLocaleManager.zString("[CHAT_CTX_STAR]", "Star message"),
                tint = Gold, iconBg = Color(0x1AFFD166)) {
                act(onDismiss, onStar)
            }
            MsgActionRow(Icons.Default.VisibilityOff,
                CalvenixLocaleManager.zString("[CHAT_CTX_HIDE]", "Hide message")) {
                act(onDismiss, onHide)
            }

            // Separates the destructive rows below from the others above.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                color = Color(0x1FFFFFFF))

            // "Delete for me" is shown for every message, whoever sent it.
            MsgActionRow(Icons.Default.Delete,
                CalvenixLocaleManager.zString("[CHAT_CTX_DELETE]", "Delete for me"),
                tint = DangerRed, iconBg = Color(0x1AFF6B81)) {
                act(onDismiss, onDeleteForMe)
            }
            // "Delete for everyone" appears only when `isMine` is true.
            if (isMine) {
                MsgActionRow(Icons.Default.DeleteForever,
                    CalvenixLocaleManager.zString("[CHAT_CTX_DELETE_ALL]", "Delete for everyone"),
                    tint = DangerRed, iconBg = Color(0x1AFF6B81)) {
                    act(onDismiss, onDeleteForEveryone)
                }
            }
        }
    }
}

/**
 * Runs `block` before `onDismiss`; for example, a Reply tap calls `onReply` and then `onDismiss`.
 * Because the function is inline, the lambdas are not kept as separate objects.
 */
private inline fun act(onDismiss: () -> Unit, block: () -> Unit) { block(); onDismiss() }

@Composable
private fun ReactionChip(emoji: String, active: Boolean, onClick: () -> Unit) {
    // A 40.dp circle that gets a translucent green fill (the SbGreen RGB with a higher alpha) when
    // `active` is true, and no fill otherwise.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(if (active) Color(0x332EE6A6) else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(emoji, fontSize = 21.sp)
    }
}

@Composable
private fun MsgActionRow(
    icon: ImageVector,
    label: String,
    tint: Color = Color.White,
    iconBg: Color = Color(0x14FFFFFF),
    onClick: () -> Unit,
) {
    // `clickable` is applied before `padding`, so the whole padded row, not just the icon and
    // text, responds to taps and shows the ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The rounded tile behind the icon uses `iconBg`; the default is a faint white for neutral
        // rows.
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(iconBg),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description because the label next to it already names the
            // action.
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        }
        Spacer(Modifier.width(14.dp))
        // The label uses the same `tint` as the icon, so coloured rows such as star, SecureBox and
        // delete show matching text.
        Text(label, color = tint, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}
