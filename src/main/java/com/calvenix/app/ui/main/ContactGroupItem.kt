/*
 * Builds the row renderer for a lazy list of contacts from which members are picked. The returned
 * item lambda looks up a contact by index and treats it as selected when its profile id appears in
 * the shared SnapshotStateList. It then draws an avatar circle, a name and a checkbox. The row
 * click and the checkbox both get toggle handlers built from that same list, so it is the one
 * state they share. The helpers below resolve each contact's label, initial and colours.
 */
package com.calvenix.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.network.CalvenixContact

/**
 * Returns a lambda rather than drawing directly, so a caller can pass it as lazy list item
 * content; the index must fall within contacts or the lookup throws.
 */
internal fun ContactGroupItem(
    contacts: List<CalvenixContact>,
    selectedMembers: SnapshotStateList<CalvenixContact>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val contact = contacts[index]
    // A contact counts as selected when a member with the same profile id is in the list
    val isSelected = selectedMembers.any { it.toProfileId == contact.toProfileId }

    val rowClick = remember(isSelected, contact) {
        // Remembered with isSelected and contact as keys, so the handler is rebuilt when the row's
        // selection or contact changes rather than keeping the first state it captured.
        ToggleMemberAction(
            isSelected = isSelected,
            selectedMembers = selectedMembers,
            contact = contact,
        )
    }

    androidx.compose.foundation.layout.Row(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (isSelected) Color(0x1536E6E0) else Color.Transparent)
            .clickable(onClick = rowClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Avatar circle: groups and people get different gradients, with the first letter of the
        // name centred on top.
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(brush = Brush.linearGradient(getContactGradient(contact)), shape = CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = getContactInitial(contact),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        Spacer(modifier = Modifier.width(12.dp))

        // A weight of 1 lets the name fill the remaining width, which pushes the checkbox to the
        // end of the row.
        Text(
            text = getContactName(contact),
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 14.sp,
        )

        // Keyed like the row handler, so the checkbox callback also follows the current selection.
        val checkboxChanged = remember(isSelected, contact) {
            ToggleMemberSwitch(
                isSelected = isSelected,
                selectedMembers = selectedMembers,
                contact = contact,
            )
        }

        Checkbox(
            checked = isSelected,
            onCheckedChange = checkboxChanged,
            colors = CheckboxDefaults.colors(
                checkedColor = darkCyan,
                uncheckedColor = darkMuted,
            )
        )
    }
}

/** A group shows violet to blue, a person cyan to blue, as in the contacts list. */
internal fun getContactGradient(contact: CalvenixContact): List<Color> =
    if (contact.groupName != null) listOf(com.calvenix.app.ui.theme.darkViolet, com.calvenix.app.ui.theme.darkBlue)
    else listOf(darkCyan, com.calvenix.app.ui.theme.darkBlue)

/**
 * Falls back from group name to display name to username, then to a question mark; for example, no
 * group name and display name ana gives ana, and all three null gives ?.
 */
internal fun getContactName(contact: CalvenixContact): String =
    contact.groupName ?: contact.displayName ?: contact.toUsername ?: "?"

/**
 * Uppercases the first character of the resolved name, so ana becomes A and the ? fallback stays
 * ?.
 */
internal fun getContactInitial(contact: CalvenixContact): String = getContactName(contact).take(1).uppercase()
