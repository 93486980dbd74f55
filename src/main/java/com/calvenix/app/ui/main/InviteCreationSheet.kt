/*
 * Drives the whole invite flow inside one sheet. InviteCreationSheet holds every choice as
 * remembered state, along with the invite's id and code and the last-saved expiry and capacity,
 * and moves between steps by setting currentStep. A LaunchedEffect on show and editInvite loads
 * either the edited invite or a blank one with the profile's defaults. submit hands the state to
 * submitInviteCreate or submitInviteUpdate. Closing, Done and "Create another invite" go through
 * the saveInviteChanges helpers, which get both the current and the last-saved limits. The smaller
 * composables are shared rows, pills, fields and the QR bitmap builder.
 */
package com.calvenix.app.ui.main

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.darkBlue
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkGlass
import com.calvenix.app.ui.theme.darkGreen
import com.calvenix.app.ui.theme.darkLine
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkRed
import com.calvenix.app.ui.theme.darkViolet
import com.calvenix.app.ui.theme.DarkAmber
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixInvite
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.launch

/** Expiry choices in days, as sent to the server. */
internal val INVITE_EXPIRY_DAYS = listOf("1", "7", "30", "90")

/**
 * Bottom sheet to create an invite (steps 1-3: who, limits, how you appear) or edit one
 * (editInvite set), then share it (step 4: QR code or code). Expiry and capacity stay editable on
 * the share step; pending changes are saved when the sheet closes or a new invite starts.
 */
@Composable
fun InviteCreationSheet(
    show: Boolean,
    onDismiss: () -> Unit,
    editInvite: CalvenixInvite?
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The sheet's vertical drag offset, shared by snapSheetOffsetIfVisible, inviteSheetDrag and
    // InviteSheetFrame.
    val sheetOffsetY = remember { Animatable(0f) }
    val focusRequester = remember { FocusRequester() }

    // Steps 1 to 3 are the form, and any other value goes to the else branch, which is the share
    // step.
    val currentStep = remember { mutableStateOf(1) }
    // Either "one" or "many". Choosing "one" also forces maxUsers to 1 and turns the no-limit
    // switch off.
    val inviteWho = remember { mutableStateOf("one") }
    val contactNameMode = remember { mutableStateOf("theirs") }
    val contactName = remember { mutableStateOf("") }
    val isContactExpanded = remember { mutableStateOf(false) }
    // A day count kept as a string. Picking here sets one of INVITE_EXPIRY_DAYS, while an edited
    // invite brings its own expireAfterNum.
    val expiresDays = remember { mutableStateOf("30") }
    val maxUsers = remember { mutableStateOf(1) }
    // When true, the capacity label shows "∞" and maxUsers is not shown.
    val isUnlimUsers = remember { mutableStateOf(false) }
    val nameMode = remember { mutableStateOf("nick") }
    val nameCustom = remember { mutableStateOf("") }
    val photoMode = remember { mutableStateOf("profile") }
    val avatarIndex = remember { mutableStateOf(0) }
    val shareMethod = remember { mutableStateOf("qr") }
    // Says which limits picker is open: "expiry", "users" or "" for none. It holds one value, so
    // opening one picker closes the other.
    val activePicker = remember { mutableStateOf("") }
    val inviteId = remember { mutableStateOf<Int?>(null) }
    // Stays empty until an invite exists; ShareStep builds no QR for an empty code.
    val inviteCode = remember { mutableStateOf("") }
    // These three hold the limits as last saved. They are passed to the save helpers next to the
    // current values.
    val lastSavedExpiresDays = remember { mutableStateOf("") }
    val lastSavedMaxUsers = remember { mutableStateOf(1) }
    val lastSavedIsUnlimUsers = remember { mutableStateOf(false) }
    // Blocks a second submit while a create or update is running.
    val isSaving = remember { mutableStateOf(false) }
    // Set by "Create another invite". An editInvite the caller still passes is then ignored until
    // the next opening clears this flag.
    val isEditDiscarded = remember { mutableStateOf(false) }
    // editInvite unless it has been discarded. The title, the step 2 back link and submit all read
    // it.
    val currentEdit = editInvite?.takeIf { !isEditDiscarded.value }

    // Each opening starts from the invite being edited, or from a blank invite with the profile's
    // invite defaults.
    LaunchedEffect(show, editInvite) {
        // Called before the early return, so it runs on closing as well as on opening.
        snapSheetOffsetIfVisible(show, sheetOffsetY)
        if (!show) return@LaunchedEffect
        // Reopening clears an earlier discard, so a passed editInvite counts again.
        isEditDiscarded.value = false
        activePicker.value = ""
        shareMethod.value = "qr"
        // Loading an edit: a null or negative maxUsers means no limit, e.g. -1 gives isUnlimUsers
        // true with maxUsers 1. The last-saved values start equal to the loaded ones.
        if (editInvite != null) {
            inviteId.value = editInvite.id
            inviteCode.value = editInvite.code
            expiresDays.value = editInvite.expireAfterNum
            isUnlimUsers.value = editInvite.maxUsers == null || editInvite.maxUsers < 0
            maxUsers.value = editInvite.maxUsers?.takeIf { it > 0 } ?: 1
            // Only a limit of exactly 1 gives "one". For example, 5 gives "many", and no limit
            // gives "many" even though maxUsers is then 1.
            inviteWho.value = if (maxUsers.value == 1 && !isUnlimUsers.value) "one" else "many"
            contactNameMode.value = editInvite.contactNameMode
            contactName.value = editInvite.contactName ?: ""
            isContactExpanded.value = editInvite.contactNameMode == "custom"
            nameMode.value = editInvite.nameMode
            nameCustom.value = editInvite.nameCustom ?: ""
            photoMode.value = editInvite.photoMode
            avatarIndex.value = editInvite.avatarIndex
            lastSavedExpiresDays.value = expiresDays.value
            lastSavedMaxUsers.value = maxUsers.value
            lastSavedIsUnlimUsers.value = isUnlimUsers.value
            // Edits start on the limits step; step 2 shows no back link while currentEdit is set.
            currentStep.value = 2
        } else {
            // A new invite first hands the previous inviteId and limits to
            // saveInviteChangesAndReset. It also gets the step, who, contact name, share method,
            // code and picker state. The profile defaults are loaded only after that.
            saveInviteChangesAndReset(
                inviteId, expiresDays, lastSavedExpiresDays, maxUsers, lastSavedMaxUsers, isUnlimUsers,
                lastSavedIsUnlimUsers, currentStep, inviteWho, contactName, shareMethod, inviteCode, activePicker
            )
            loadInviteDefaults(context, nameMode, nameCustom, photoMode, avatarIndex)
            contactNameMode.value = "theirs"
            isContactExpanded.value = false
        }
    }
    // Keyed on the contact mode and its expansion, so focus is requested after the custom name
    // field appears.
    LaunchedEffect(contactNameMode.value, isContactExpanded.value) {
        focusContactNameAfterDelay(contactNameMode.value, focusRequester, isContactExpanded)
    }

    // One dismiss path for drag, the frame's dismiss and Done. onDismiss is reached only through
    // saveInviteChangesAndDismiss, inside a launched coroutine.
    val handleDismissWithSave = {
        scope.launch {
            saveInviteChangesAndDismiss(onDismiss, inviteId, expiresDays, lastSavedExpiresDays, maxUsers, lastSavedMaxUsers, isUnlimUsers, lastSavedIsUnlimUsers)
        }
    }
    // The token is read at tap time. With no active account, or with a request already running,
    // the tap does nothing.
    val submit: () -> Unit = {
        val token = SessionManager.activeAccount?.tokenuuid
        if (token != null && !isSaving.value) {
            isSaving.value = true
            scope.launch {
                // currentEdit is the value from the composition that built this lambda. An edit
                // goes to update; anything else goes to create, with a profile id that may be
                // null.
                if (currentEdit != null) {
                    submitInviteUpdate(currentEdit, token, context, expiresDays, isUnlimUsers, maxUsers, contactNameMode, contactName, inviteWho,
                        nameMode, nameCustom, photoMode, avatarIndex, inviteCode, inviteId, lastSavedExpiresDays, lastSavedMaxUsers, lastSavedIsUnlimUsers, currentStep)
                } else {
                    submitInviteCreate(token, SessionManager.activeAccount?.profileid, context, expiresDays, isUnlimUsers, maxUsers, contactName, inviteWho,
                        contactNameMode, nameMode, nameCustom, photoMode, avatarIndex, inviteId, inviteCode, lastSavedExpiresDays, lastSavedMaxUsers, lastSavedIsUnlimUsers, currentStep)
                }
                // Cleared on both branches once the helper returns, which re-enables the step 3
                // button.
                isSaving.value = false
            }
        }
    }

    // Both the frame's dismiss and its drag handle use the saving dismiss.
    InviteSheetFrame(show, { handleDismissWithSave() }, sheetOffsetY, dragHandle = { inviteSheetDrag(scope, sheetOffsetY, handleDismissWithSave) }) {
        SheetTitle(
            when {
                currentStep.value == 4 -> CalvenixLocaleManager.zString("INV_SHARE_TITLE", "Share your invite")
                currentEdit != null -> CalvenixLocaleManager.zString("INV_EDIT_TITLE", "Edit invite")
                else -> CalvenixLocaleManager.zString("INV_CREATE_TITLE", "New invite")
            }
        )
        // The step counter shows only on the form steps; an edit opening on step 2 reads "Step 2 /
        // 3".
        if (currentStep.value < 4) {
            Text(
                CalvenixLocaleManager.zString("INV_STEP", "Step") + " ${currentStep.value} / 3",
                color = darkMuted, fontSize = 13.sp
            )
        }
        Spacer(Modifier.height(20.dp))
        when (currentStep.value) {
            1 -> {
                InviteSectionLabel(CalvenixLocaleManager.zString("INV_WHO", "Who is it for?"))
                // Picking one person pins the capacity to exactly 1.
                ChoiceRow(personIcon, CalvenixLocaleManager.zString("INV_WHO_ONE", "One person"), inviteWho.value == "one") {
                    inviteWho.value = "one"; maxUsers.value = 1; isUnlimUsers.value = false
                }
                // Several people keeps a capacity of 2 or more and replaces 0 or 1 with 5. The
                // no-limit switch keeps its value.
                ChoiceRow(groupIcon, CalvenixLocaleManager.zString("INV_WHO_MANY", "Several people"), inviteWho.value == "many") {
                    inviteWho.value = "many"; if (maxUsers.value < 2) maxUsers.value = 5
                }
                // The contact-name choice is offered only for invites meant for one person.
                AnimatedVisibility(inviteWho.value == "one") {
                    Column {
                        Spacer(Modifier.height(12.dp))
                        InviteSectionLabel(CalvenixLocaleManager.zString("INV_CONTACT_NAME", "Their name in your contacts"))
                        ChoiceRow(smallPersonIcon, CalvenixLocaleManager.zString("INV_CONTACT_THEIRS", "The name they choose"), contactNameMode.value == "theirs") {
                            contactNameMode.value = "theirs"; isContactExpanded.value = false
                        }
                        ChoiceRow(smallPersonIcon, CalvenixLocaleManager.zString("INV_CONTACT_CUSTOM", "A name I choose"), contactNameMode.value == "custom") {
                            contactNameMode.value = "custom"; isContactExpanded.value = true
                        }
                        if (isContactExpanded.value) {
                            SheetTextField(contactName, CalvenixLocaleManager.zString("INV_CONTACT_HINT", "Contact name"), Modifier.focusRequester(focusRequester))
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))
                // Next checks nothing, so a custom contact name may still be empty.
                PrimaryButton(CalvenixLocaleManager.zString("INV_NEXT", "Next")) { currentStep.value = 2 }
            }
            2 -> {
                LimitsSection(expiresDays, maxUsers, isUnlimUsers, inviteWho, activePicker)
                Spacer(Modifier.height(20.dp))
                PrimaryButton(CalvenixLocaleManager.zString("INV_NEXT", "Next")) { currentStep.value = 3 }
                // Only new invites can go back to step 1.
                if (currentEdit == null) BackLink { currentStep.value = 1 }
            }
            3 -> {
                InviteSectionLabel(CalvenixLocaleManager.zString("INV_NAME_MODE", "How you appear"))
                ChoiceRow(smallPersonIcon, CalvenixLocaleManager.zString("INV_NAME_NICK", "My nickname"), nameMode.value == "nick") { nameMode.value = "nick" }
                ChoiceRow(smallPersonIcon, CalvenixLocaleManager.zString("INV_NAME_CUSTOM", "Another name"), nameMode.value == "custom") { nameMode.value = "custom" }
                // The custom name field shows only while the "Another name" mode is chosen.
                if (nameMode.value == "custom") SheetTextField(nameCustom, CalvenixLocaleManager.zString("INV_NAME_HINT", "Name shown to them"))
                Spacer(Modifier.height(12.dp))
                PhotoModeSection(photoMode, avatarIndex)
                Spacer(Modifier.height(20.dp))
                // Disabled while isSaving is true. The label depends on whether an edit is active.
                PrimaryButton(
                    if (currentEdit != null) CalvenixLocaleManager.zString("INV_SAVE", "Save invite")
                    else CalvenixLocaleManager.zString("INV_CREATE", "Create invite"),
                    enabled = !isSaving.value,
                    onClick = submit
                )
                BackLink { currentStep.value = 2 }
            }
            else -> ShareStep(
                context, inviteCode.value, shareMethod, expiresDays, maxUsers, isUnlimUsers, inviteWho, activePicker,
                onDone = { handleDismissWithSave() },
                onNewInvite = {
                    scope.launch {
                        // Saves any pending limit changes of the current invite and resets the
                        // form. After the helper returns, the edit is marked discarded, so
                        // currentEdit becomes null and the next submit creates a new invite.
                        saveInviteChangesAndReset(
                            inviteId, expiresDays, lastSavedExpiresDays, maxUsers, lastSavedMaxUsers, isUnlimUsers,
                            lastSavedIsUnlimUsers, currentStep, inviteWho, contactName, shareMethod, inviteCode, activePicker
                        )
                        isEditDiscarded.value = true
                    }
                }
            )
        }
    }
}

/** The profile's invite defaults, as stored at sign-in or by InviteDefaultsScreen. */
internal fun loadInviteDefaults(
    context: Context,
    nameMode: MutableState<String>,
    nameCustom: MutableState<String>,
    photoMode: MutableState<String>,
    avatarIndex: MutableState<Int>
) {
    // With no active profile nothing is loaded, and the fields keep their current values.
    val pid = SessionManager.activeAccount?.profileid ?: return
    // Keys end with the profile id, so each profile has its own defaults. Missing keys fall back
    // to the nickname, an empty custom name, the profile photo and avatar 0.
    val prefs = SecureStorageManager(context).getSharedPreferences()
    nameMode.value = prefs.getString("invite_default_name_mode_$pid", null) ?: "nick"
    nameCustom.value = prefs.getString("invite_default_name_custom_$pid", null) ?: ""
    photoMode.value = prefs.getString("invite_default_photo_mode_$pid", null) ?: "profile"
    avatarIndex.value = prefs.getInt("invite_default_avatar_index_$pid", 0)
}

/**
 * The expiry and capacity rows, shared by step 2 and the share step so that both edit the same
 * state. Each row toggles its own picker.
 */
@Composable
private fun LimitsSection(
    expiresDays: MutableState<String>,
    maxUsers: MutableState<Int>,
    isUnlimUsers: MutableState<Boolean>,
    inviteWho: MutableState<String>,
    activePicker: MutableState<String>
) {
    InviteSectionLabel(CalvenixLocaleManager.zString("INV_LIMITS", "Limits"))
    ChoiceRow(clockIcon, CalvenixLocaleManager.zString("INV_EXPIRES", "Expires after") + ": ${expiresDays.value} " +
        CalvenixLocaleManager.zString("INV_DAYS", "days"), activePicker.value == "expiry") {
        // Tapping the row again closes its picker.
        activePicker.value = if (activePicker.value == "expiry") "" else "expiry"
    }
    if (activePicker.value == "expiry") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 6.dp)) {
            // Picking a day sets it and closes the picker.
            INVITE_EXPIRY_DAYS.forEach { d -> Pill(d, expiresDays.value == d) { expiresDays.value = d; activePicker.value = "" } }
        }
    }
    // Capacity applies only to invites meant for several people.
    if (inviteWho.value == "many") {
        ChoiceRow(smallPersonIcon, CalvenixLocaleManager.zString("INV_MAX_USERS", "People who can join") + ": " +
            if (isUnlimUsers.value) "∞" else maxUsers.value.toString(), activePicker.value == "users") {
            activePicker.value = if (activePicker.value == "users") "" else "users"
        }
        if (activePicker.value == "users") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 6.dp)) {
                // Minus stops at 2: from 3 it gives 2, and from 2 it stays 2. Either button turns
                // no limit off, and plus has no upper bound.
                Pill("−", false) { if (maxUsers.value > 2) maxUsers.value-- ; isUnlimUsers.value = false }
                Text(maxUsers.value.toString(), color = Color.White, fontSize = 16.sp)
                Pill("+", false) { maxUsers.value++ ; isUnlimUsers.value = false }
                Spacer(Modifier.width(8.dp))
                globeIcon()
                Text(CalvenixLocaleManager.zString("INV_UNLIMITED", "No limit"), color = darkMuted, fontSize = 13.sp)
                // The switch only flips isUnlimUsers; maxUsers keeps its number for when the limit
                // is turned back on.
                Switch(
                    checked = isUnlimUsers.value,
                    onCheckedChange = { isUnlimUsers.value = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = darkCyan)
                )
            }
        }
    }
}

/**
 * The photo choice is one of "profile", "avatar" or "none". Only the avatar mode shows the
 * swatches, and avatarIndex is a position in AVATAR_GRADIENTS.
 */
@Composable
internal fun PhotoModeSection(photoMode: MutableState<String>, avatarIndex: MutableState<Int>) {
    InviteSectionLabel(CalvenixLocaleManager.zString("INV_PHOTO_MODE", "Your photo"))
    ChoiceRow(personIcon, CalvenixLocaleManager.zString("INV_PHOTO_PROFILE", "My profile photo"), photoMode.value == "profile") { photoMode.value = "profile" }
    ChoiceRow(personIcon, CalvenixLocaleManager.zString("INV_PHOTO_AVATAR", "An avatar"), photoMode.value == "avatar") { photoMode.value = "avatar" }
    ChoiceRow(personIcon, CalvenixLocaleManager.zString("INV_PHOTO_NONE", "No photo"), photoMode.value == "none") { photoMode.value = "none" }
    if (photoMode.value == "avatar") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
            // The chosen swatch gets a white 2 dp ring. The others get a transparent ring of the
            // same width, so every swatch keeps the same size.
            AVATAR_GRADIENTS.forEachIndexed { i, colors ->
                Box(
                    modifier = Modifier
                        .size(34.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(colors))
                        .border(2.dp, if (avatarIndex.value == i) Color.White else Color.Transparent, CircleShape)
                        .clickable { avatarIndex.value = i }
                )
            }
        }
    }
}

/**
 * Six two-colour gradients. An avatarIndex outside 0..5 marks no swatch as chosen.
 */
private val AVATAR_GRADIENTS = listOf(
    listOf(darkCyan, darkBlue), listOf(darkViolet, darkBlue), listOf(darkRed, darkViolet),
    listOf(darkGreen, darkCyan), listOf(DarkAmber, darkRed), listOf(darkBlue, darkGreen)
)

/**
 * The share step: choose QR or text code, then copy, share or save the QR, adjust the limits, and
 * finish with Done or start another invite. The QR is built once per code and only for a non-empty
 * code. Without it, the code box shows and Save QR is hidden.
 */
@Composable
private fun ShareStep(
    context: Context,
    code: String,
    shareMethod: MutableState<String>,
    expiresDays: MutableState<String>,
    maxUsers: MutableState<Int>,
    isUnlimUsers: MutableState<Boolean>,
    inviteWho: MutableState<String>,
    activePicker: MutableState<String>,
    onDone: () -> Unit,
    onNewInvite: () -> Unit
) {
    val clipboard = LocalClipboardManager.current
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Pill(CalvenixLocaleManager.zString("INV_SHARE_QR", "QR code"), shareMethod.value == "qr") { shareMethod.value = "qr" }
        Pill(CalvenixLocaleManager.zString("INV_SHARE_CODE", "Code"), shareMethod.value == "code") { shareMethod.value = "code" }
    }
    Spacer(Modifier.height(16.dp))
    // Remembered per code, so the 512 px bitmap is not rebuilt on each recomposition.
    val qr = remember(code) { if (code.isNotEmpty()) inviteQrBitmap(code, 512) else null }
    // QR mode with no bitmap falls back to the code box.
    if (shareMethod.value == "qr" && qr != null) {
        Box(Modifier.clip(RoundedCornerShape(18.dp)).background(Color.White).padding(12.dp)) {
            Image(qr.asImageBitmap(), contentDescription = CalvenixLocaleManager.zString("INV_QR_TITLE", "Invite QR Code"), modifier = Modifier.size(220.dp))
        }
    } else {
        Box(
            modifier = Modifier
                .clip(TicketShape())
                .background(darkGlass)
                .border(1.dp, darkCyan.copy(alpha = 0.4f), TicketShape())
                .padding(horizontal = 28.dp, vertical = 22.dp)
        ) {
            Text(code, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, letterSpacing = 3.sp)
        }
    }
    Spacer(Modifier.height(16.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        // Copies the raw code to the clipboard and confirms with a toast.
        IconAction(sendIcon, CalvenixLocaleManager.zString("INV_COPY", "Copy")) {
            clipboard.setText(AnnotatedString(code))
            Toast.makeText(context, CalvenixLocaleManager.getZString(context, "INV_COPIED", "Code copied"), Toast.LENGTH_SHORT).show()
        }
        IconAction(shareIcon, CalvenixLocaleManager.zString("INV_SHARE", "Share")) {
            // Shares the code as plain text through the system chooser. FLAG_ACTIVITY_NEW_TASK
            // lets startActivity work from a context that is not an activity.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, code)
            context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        if (qr != null) {
            IconAction(downloadIcon, CalvenixLocaleManager.zString("INV_SAVE_QR", "Save QR")) {
                // insertImage returns null or throws on failure, and runCatching turns both into
                // null, which selects the error toast. The image title is "invite-" followed by
                // the code.
                val saved = runCatching { MediaStore.Images.Media.insertImage(context.contentResolver, qr, "invite-$code", null) }.getOrNull()
                Toast.makeText(context, if (saved != null) CalvenixLocaleManager.getZString(context, "INV_QR_SAVED", "QR code saved")
                    else CalvenixLocaleManager.getZString(context, "INV_QR_SAVE_ERR", "Could not save the QR code"), Toast.LENGTH_SHORT).show()
            }
        }
    }
    Spacer(Modifier.height(20.dp))
    // The same limits editor as step 2, so expiry and capacity can still change after creation.
    LimitsSection(expiresDays, maxUsers, isUnlimUsers, inviteWho, activePicker)
    Spacer(Modifier.height(20.dp))
    PrimaryButton(CalvenixLocaleManager.zString("INV_DONE", "Done"), onClick = onDone)
    Text(
        CalvenixLocaleManager.zString("INV_NEW", "Create another invite"),
        color = darkCyan, fontSize = 14.sp,
        modifier = Modifier.clickable(onClick = onNewInvite).padding(12.dp)
    )
}

/** The invite code as a QR code picture, black on white. */
internal fun inviteQrBitmap(code: String, sizePx: Int): Bitmap {
    // The writer is asked for a sizePx by sizePx matrix and scales the code to fill it.
    val matrix = QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, sizePx, sizePx)
    // Pixels run row by row: index i is column i % sizePx of row i / sizePx. For example, with
    // 512, i = 1030 is column 6 of row 2. A set cell becomes black and the rest white.
    val pixels = IntArray(sizePx * sizePx) { i -> if (matrix.get(i % sizePx, i / sizePx)) android.graphics.Color.BLACK else android.graphics.Color.WHITE }
    return Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888)
}

@Composable
internal fun InviteSectionLabel(text: String) {
    Text(text, color = darkMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp))
}

/**
 * A selectable full-width row. Selection only changes the tint and border, and the caller's
 * onClick decides what a tap sets.
 */
@Composable
internal fun ChoiceRow(icon: @Composable () -> Unit, label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) darkCyan.copy(alpha = 0.10f) else darkGlass)
            .border(1.dp, if (selected) darkCyan.copy(alpha = 0.5f) else darkLine, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        icon()
        Spacer(Modifier.width(12.dp))
        Text(label, color = Color.White, fontSize = 15.sp)
    }
}

/**
 * A rounded chip. Its 99 dp corner radius is larger than half its height, so both ends are fully
 * round.
 */
@Composable
internal fun Pill(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label,
        color = if (selected) Color(0xFF05101F) else Color.White,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(if (selected) darkCyan else darkGlass)
            .border(1.dp, darkLine, RoundedCornerShape(99.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    )
}

/**
 * A single-line outlined field bound straight to a MutableState. Modifiers passed in, such as a
 * focus requester, come before the width and padding in the chain.
 */
@Composable
internal fun SheetTextField(state: MutableState<String>, hint: String, modifier: Modifier = Modifier) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        singleLine = true,
        placeholder = { Text(hint, color = darkMuted) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            focusedBorderColor = darkCyan, unfocusedBorderColor = darkLine, cursorColor = darkCyan
        ),
        modifier = modifier.fillMaxWidth().padding(top = 6.dp)
    )
}

/**
 * A round icon above a small label. The click covers the icon, the label and the 6 dp padding.
 */
@Composable
private fun IconAction(icon: @Composable () -> Unit, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.clickable(onClick = onClick).padding(6.dp)) {
        Box(Modifier.size(44.dp).clip(CircleShape).background(darkGlass).border(1.dp, darkLine, CircleShape), contentAlignment = Alignment.Center) { icon() }
        Spacer(Modifier.height(4.dp))
        Text(label, color = darkMuted, fontSize = 12.sp)
    }
}

/**
 * A muted "Back" text whose 12 dp padding is part of its touch area.
 */
@Composable
private fun BackLink(onClick: () -> Unit) {
    Text(
        CalvenixLocaleManager.zString("INV_BACK", "Back"),
        color = darkMuted, fontSize = 14.sp,
        modifier = Modifier.clickable(onClick = onClick).padding(12.dp)
    )
}
