/*
 * Shows the form for a new group: a back row, a name field, a list of selectable one-to-one
 * contacts and a create button. The screen owns its own state: the name, the selected members as a
 * snapshot list and an isCreating flag. From these it works out whether creating is allowed.
 * ContactGroupItem supplies the list rows and SubmitNewGroup does the submit work. Both get the
 * same selectedMembers list, so the picks made in the list are the ones that are sent.
 */
package com.calvenix.app.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.components.DarkCalvenixTextField
import com.calvenix.app.ui.locales.CalvenixLocaleManager.zString
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact
import kotlinx.coroutines.launch

/**
 * New group: a name and the members picked from the user's one-to-one contacts. Create sends
 * them with a fresh group key; the button reads "Creating…" until the server answers.
 */
@Composable
fun CreateGroupScreen(
    contacts: List<CalvenixContact>,
    token: String,
    onBack: () -> Unit,
    onGroupCreated: () -> Unit,
) {
    // Remembered, so one client instance is reused across recompositions instead of being built on
    // each one.
    val client = remember { CalvenixApiClient() }
    val scope = rememberCoroutineScope()
    val groupName = remember { mutableStateOf("") }
    // A snapshot state list, so adding or removing a member recomposes the member count label and
    // the button state.
    val selectedMembers = remember { mutableStateListOf<CalvenixContact>() }
    val isCreating = remember { mutableStateOf(false) }
    // Only people can be members; other groups are left out.
    val candidates = remember(contacts) { contacts.filter { it.groupName == null } }
    // Recomputed on every recomposition. For example, the name "  " with two members gives false
    // because the name is blank. It also turns false once isCreating is set, so a second tap
    // cannot start another request.
    val canCreate = groupName.value.isNotBlank() && selectedMembers.isNotEmpty() && !isCreating.value

    // The system back gesture does the same as the on-screen back row.
    BackHandler { onBack() }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp)) {
        // A fresh interaction source with a null indication, so the back row reacts to taps
        // without a ripple.
        Row(
            modifier = Modifier
                .clickable(remember { MutableInteractionSource() }, null) { onBack() }
                .padding(top = 14.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(18.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
            Text(zString("[NG_BACK]", "Contacts"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            zString("[NG_TITLE]", "New group"), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 10.dp, bottom = 14.dp)
        )
        DarkCalvenixTextField(
            value = groupName.value,
            onValueChange = { groupName.value = it },
            label = zString("[NG_NAME]", "Group name"),
            placeholder = zString("[NG_NAME_HINT]", "Name your group")
        )
        // The count follows selectedMembers live, e.g. "Members (3)" after three picks.
        Text(
            zString("[NG_MEMBERS]", "Members") + " (${selectedMembers.size})",
            color = darkMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 18.dp, bottom = 6.dp)
        )
        // weight(1f) makes the list take the leftover height, keeping the create button at the
        // bottom of the screen.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // ContactGroupItem is called once with both lists, and its result is the content for
            // each of the candidates.size items.
            items(count = candidates.size, itemContent = ContactGroupItem(candidates, selectedMembers))
        }
        Spacer(Modifier.height(10.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(if (canCreate) darkCyan else darkCyan.copy(alpha = 0.25f))
                .clickable(enabled = canCreate) {
                    // isCreating is set before the coroutine starts, so canCreate turns false at
                    // once and the button stays disabled for the rest of the request.
                    isCreating.value = true
                    // The coroutine runs in the composition's scope and is cancelled with it when
                    // this screen leaves the composition. SubmitNewGroup gets isCreating and
                    // onGroupCreated so it can finish the flow.
                    scope.launch { SubmitNewGroup(selectedMembers, client, token, groupName, onGroupCreated, isCreating).invoke() }
                }
                .padding(vertical = 14.dp),
            contentAlignment = Alignment.Center
        ) {
            // The label follows isCreating, so it switches back to "Create group" once the flag is
            // cleared.
            Text(
                if (isCreating.value) zString("[NG_CREATING]", "Creating…") else zString("[NG_CREATE]", "Create group"),
                color = Color(0xFF05101F), fontSize = 15.sp, fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.height(12.dp))
    }
}
