/*
 * Shows a confirmation dialog for clearing a chat and reports the user's choice as a mode string
 * through onClear. The options depend on two flags. A group creator can pick "everyone" or "me".
 * Any other group member gets only "mine_everyone". A one-to-one chat offers "me" and "everyone".
 * Each option is drawn as a tappable card by ClearOption, and red cards mark the destructive
 * choices.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkRed

/**
 * isCreator only matters when isGroup is true, because the one-to-one branch ignores it. Tapping
 * an option calls onClear and never onDismiss, so the caller must close the dialog itself after
 * handling the mode.
 */
@Composable
fun ClearChatDialog(
    isGroup: Boolean,
    isCreator: Boolean,
    onDismiss: () -> Unit,
    onClear: (mode: String) -> Unit
) {
    // The confirm slot is left empty, so the option cards are the only way to act and Cancel is
    // the only button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Clear chat", color = Color.White, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // The creator branch lists the destructive "everyone" option first. The one-to-one
                // branch below puts "me" first.
                if (isGroup && isCreator) {
                    // Each text is looked up by key, with English text passed as the second
                    // argument.
                    Text(
                        CalvenixLocaleManager.zString("CLEAR_GROUP_CREATOR_DESC", "As the group creator, you can wipe the whole conversation."),
                        color = darkMuted, fontSize = 13.sp
                    )
                    ClearOption(
                        title = CalvenixLocaleManager.zString("CLEAR_FOR_EVERYONE", "Clear for everyone"),
                        desc = CalvenixLocaleManager.zString("CLEAR_GROUP_EVERYONE_DESC", "Permanently clears the entire chat for ALL members. Can't be undone."),
                        danger = true, onClick = { onClear("everyone") }
                    )
                    ClearOption(
                        title = CalvenixLocaleManager.zString("CLEAR_FOR_ME", "Clear for me"),
                        desc = CalvenixLocaleManager.zString("CLEAR_FOR_ME_DESC", "Removes it from your side only. Others keep their copy."),
                        danger = false, onClick = { onClear("me") }
                    )
                } else if (isGroup) {
                    // A member who is not the creator has no "clear for me" option here. The
                    // single choice deletes their own sent messages for the whole group.
                    Text(
                        CalvenixLocaleManager.zString("CLEAR_GROUP_MEMBER_DESC", "You can remove only the messages you sent — others' messages stay."),
                        color = darkMuted, fontSize = 13.sp
                    )
                    // "mine_everyone" is the only mode limited to the user's own messages, and
                    // only this branch emits it.
                    ClearOption(
                        title = CalvenixLocaleManager.zString("CLEAR_MY_MESSAGES", "Remove my messages"),
                        desc = CalvenixLocaleManager.zString("CLEAR_MY_MESSAGES_DESC", "Deletes the messages you sent, for everyone in the group."),
                        danger = true, onClick = { onClear("mine_everyone") }
                    )
                } else {
                    // Reached whenever isGroup is false, whatever isCreator holds.
                    Text(
                        CalvenixLocaleManager.zString("CLEAR_1V1_DESC", "Choose what to clear."),
                        color = darkMuted, fontSize = 13.sp
                    )
                    ClearOption(
                        title = CalvenixLocaleManager.zString("CLEAR_FOR_ME", "Clear for me"),
                        desc = CalvenixLocaleManager.zString("CLEAR_FOR_ME_DESC", "Removes it from your side only. The other person keeps their copy."),
                        danger = false, onClick = { onClear("me") }
                    )
                    ClearOption(
                        title = CalvenixLocaleManager.zString("CLEAR_FOR_EVERYONE", "Clear for everyone"),
                        desc = CalvenixLocaleManager.zString("CLEAR_FOR_EVERYONE_DESC", "Permanently removes all messages for both of you."),
                        danger = true, onClick = { onClear("everyone") }
                    )
                }
            }
        },
        containerColor = Color(0xFF141C2E)
    )
}

@Composable
private fun ClearOption(
    title: String,
    desc: String,
    danger: Boolean,
    onClick: () -> Unit
) {
    // The accent colour drives only the card border. The title colour is chosen separately below.
    val accent = if (danger) darkRed else darkCyan
    // clip comes before background so the translucent fill follows the rounded corners. clickable
    // comes before padding so the whole padded card, not just its text, responds to taps.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.03f))
            .border(1.dp, accent.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
            .clickable { onClick() }
            .padding(13.dp)
    ) {
        // Danger options get a red title and safe ones a white title, which matches the border
        // accent picked above.
        Text(title, color = if (danger) darkRed else Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(2.dp))
        Text(desc, color = darkMuted, fontSize = 12.sp, lineHeight = 16.sp)
    }
}
