/*
 * Shows and edits one contact's settings and sends each change to the server as the user makes it.
 * The name and custom photo come from the contact's encrypted contact data, and the screen falls
 * back to the plain contact fields when that data is missing. A picked image takes this path: it
 * is loaded into `cropSource`, which opens `CircularCropDialog`. The cropped square is written as
 * a PNG to the cache, and `uploadGalleryPhoto` then uploads it. Timer and clear-mode taps change
 * local state first, then hand the new value, the previous value and the state holder to a save
 * call. Leaving the page saves both values again together.
 */
package com.calvenix.app.ui.main

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.calvenix.app.SessionManager
import com.calvenix.app.ui.components.DarkCalvenixTextField
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.locales.CalvenixLocaleManager.zString
import com.calvenix.app.ui.theme.DarkBg2
import com.calvenix.app.ui.theme.darkCyan
import com.calvenix.app.ui.theme.darkMuted
import com.calvenix.app.ui.theme.darkRed
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Auto-clear modes stored on the contact; "none" leaves the chat as it is. */
private val AUTO_CLEAR_MODES = listOf(
    Triple("none", "[CS_AC_NONE]", "Off"),
    Triple("me", "[CS_AC_ME]", "Clear for me"),
    Triple("everyone", "[CS_AC_EVERYONE]", "Clear for everyone"),
)

/**
 * `key` is what the report carries (`reason.key`), `labelKey` is looked up for display with
 * `fallback` as default, and the first entry is the report dialog's initial choice.
 */
private val REPORT_REASONS = listOf(
    ReportReason("spam", "[CS_RPT_SPAM]", "Spam"),
    ReportReason("harassment", "[CS_RPT_HARASSMENT]", "Harassment"),
    ReportReason("scam", "[CS_RPT_SCAM]", "Fraud or scam"),
    ReportReason("inappropriate", "[CS_RPT_INAPPROPRIATE]", "Inappropriate content"),
    ReportReason("other", "[CS_RPT_OTHER]", "Other"),
)

/**
 * The settings page of one contact, opened from its chat: custom photo (cropped to a circle),
 * auto-delete timer, auto-clear mode, notifications, block, report and delete. Each change is sent
 * to the server as it is made; leaving the page saves the timer and the clear mode together.
 */
@Composable
fun ContactSettingsScreen(
    contact: CalvenixContact,
    token: String,
    chatContact: MutableState<CalvenixContact?>,
    onBack: () -> Unit,
    onSubScreenOpenChanged: (Boolean) -> Unit,
    onRefreshContacts: () -> Unit,
) {
    val context = LocalContext.current
    // `rememberCoroutineScope` jobs are cancelled when this page leaves composition, so work that
    // must finish after leaving runs elsewhere (see `leave`).
    val client = remember { CalvenixApiClient() }
    val scope = rememberCoroutineScope()

    // The zkcd1: contact data holds the name and photo the user chose for this contact.
    val stored = remember(contact.id) {
        // With no active account phrase or no encrypted data, `stored` is an empty map and every
        // field below falls back to the plain contact values.
        val phrase = SessionManager.activeAccount?.cryptoPhrase
        val enc = contact.encryptedContactData
        if (phrase.isNullOrEmpty() || enc.isNullOrEmpty()) emptyMap() else MessageCrypto.decryptContactData(enc, phrase)
    }
    // A stored "dn" is used only when non-empty; an empty string falls through to
    // `getContactName`, the same as a missing key.
    val displayName = remember(contact.id) { mutableStateOf(stored["dn"]?.takeIf { it.isNotEmpty() } ?: getContactName(contact)) }
    // Likewise a non-empty stored "ph" wins over the server's `contactPhotoUrl`, which may itself
    // be null.
    val contactPhoto = remember(contact.id) { mutableStateOf(stored["ph"]?.takeIf { it.isNotEmpty() } ?: contact.contactPhotoUrl) }
    // Null means "no decrypted custom photo", so the avatar box shows the URL image or just the
    // initial.
    val photoBitmap = remember(contact.id) { mutableStateOf<Bitmap?>(null) }
    // Not keyed on the contact, and any non-null value opens the crop dialog further down.
    val cropSource = remember { mutableStateOf<Bitmap?>(null) }
    // These states are keyed on `contact.id`, so passing a different contact resets them to that
    // contact's values instead of keeping the old edits.
    val autoDeleteSecs = remember(contact.id) { mutableStateOf(contact.autoDeleteSeconds) }
    val autoClearMode = remember(contact.id) { mutableStateOf(contact.autoClearMode) }
    // Blocked is read from the status code: only "B" counts as blocked.
    val blocked = remember(contact.id) { mutableStateOf(contact.statusCode == "B") }
    val muted = remember(contact.id) { mutableStateOf(contact.muteNotifications) }
    val showReport = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }

    // A photo of the user's own choosing is stored encrypted with the contact's key; the server's
    // avatar is shown by its URL.
    LaunchedEffect(contactPhoto.value) {
        val url = contactPhoto.value
        // A blank URL or the server's own avatar URL needs no download and leaves the bitmap null.
        // Any other value is fetched on the IO dispatcher and decrypted with the contact's master
        // key.
        photoBitmap.value = if (url.isNullOrBlank() || url == contact.contactPhotoUrl) null else withContext(Dispatchers.IO) {
            // A failed download gives null. An empty decryption result is treated as "not
            // encrypted" and the raw bytes are decoded instead. `decodeByteArray` returns null for
            // bytes it cannot read, which leaves the URL image in use.
            client.downloadEncryptedFile(token, url).getOrNull()?.let { bytes ->
                val plain = MessageCrypto.decryptFile(bytes, contact.masterKey).takeIf { it.isNotEmpty() } ?: bytes
                BitmapFactory.decodeByteArray(plain, 0, plain.size)
            }
        }
    }

    // The picker returns null when the user cancels, and then nothing happens.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { loadCropSource(context, uri, cropSource) }
    }

    // The save outlives the page, so leaving doesn't wait for the network.
    val leave = {
        CoroutineScope(Dispatchers.Main).launch {
            // Runs in a new Main scope, not the page's scope, so the save still completes after
            // `onBack()` removes this composable.
            saveAutoDeleteAndClearMode(client, token, contact.id, autoDeleteSecs, autoClearMode)
        }
        onBack()
    }
    // System back goes through the same save-then-close path as the on-screen back row.
    BackHandler { leave() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // The back row has no ripple (null indication) but calls the same `leave`.
        Row(
            modifier = Modifier
                .clickable(remember { MutableInteractionSource() }, null) { leave() }
                .padding(top = 14.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", modifier = Modifier.size(18.dp), tint = Color.White)
            Spacer(Modifier.width(6.dp))
            Text(zString("[CS_BACK]", "Chat"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }

        // ── Photo and name ──────────────────────────────────────────────────
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Children stack in the circle: the initial is drawn first, and a decrypted bitmap or
            // else a URL image is drawn on top to cover it.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(getContactGradient(contact)))
                    .clickable { pickImage.launch("image/*") },
                contentAlignment = Alignment.Center
            ) {
                Text(getContactInitial(contact), color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold)
                val bmp = photoBitmap.value
                val photo = contactPhoto.value
                if (bmp != null) {
                    Image(bmp.asImageBitmap(), contentDescription = displayName.value, contentScale = ContentScale.Crop, modifier = Modifier.size(96.dp).clip(CircleShape))
                } else if (!photo.isNullOrBlank()) {
                    AsyncImage(model = client.getAvatarUrl(photo), contentDescription = displayName.value, contentScale = ContentScale.Crop, modifier = Modifier.size(96.dp).clip(CircleShape))
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(displayName.value, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The @username line appears only when the contact has one.
            contact.toUsername?.let { Text("@$it", color = darkMuted, fontSize = 13.sp) }
            Text(
                zString("[CS_PHOTO_CHANGE]", "Change photo"),
                color = darkCyan, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 8.dp).clickable { pickImage.launch("image/*") }
            )
        }

        // ── Auto-delete ─────────────────────────────────────────────────────
        SettingsSection(zString("[CS_AUTO_DELETE]", "Auto-delete messages")) {
            // `fromSeconds` maps the stored seconds to an option, and a row is selected when that
            // option equals it. A tap updates the state at once, then launches the save with the
            // new seconds, the previous seconds and the state holder.
            AutoDeleteOption.entries.forEach { option ->
                ChoiceRow(option.label(), AutoDeleteOption.fromSeconds(autoDeleteSecs.value) == option) {
                    val initial = autoDeleteSecs.value
                    autoDeleteSecs.value = option.seconds
                    scope.launch { saveAutoDeleteSeconds(client, token, contact.id, option.seconds, initial, autoDeleteSecs) }
                }
            }
        }
        Spacer(Modifier.height(18.dp))

        // ── Auto-clear ──────────────────────────────────────────────────────
        SettingsSection(zString("[CS_AUTO_CLEAR]", "Auto-clear chat")) {
            // Each triple destructures into the stored mode, its label key and the fallback label.
            // The selected row is the one whose mode equals the current value.
            AUTO_CLEAR_MODES.forEach { (mode, key, label) ->
                ChoiceRow(zString(key, label), autoClearMode.value == mode) {
                    val initial = autoClearMode.value
                    autoClearMode.value = mode
                    scope.launch { saveAutoClearMode(client, token, contact.id, mode, initial, autoClearMode) }
                }
            }
        }
        Spacer(Modifier.height(18.dp))

        // ── Privacy ─────────────────────────────────────────────────────────
        SettingsSection(zString("[CS_PRIVACY]", "Privacy")) {
            // The switch flips at once. If `setMuteNotifications` throws, the state is set back to
            // the opposite of the new value, undoing the tap.
            SwitchRow(zString("[CS_MUTE]", "Mute notifications"), muted.value) { nv ->
                muted.value = nv
                scope.launch {
                    try { setMuteNotifications(client, token, contact.id, nv, onRefreshContacts) } catch (_: Exception) { muted.value = !nv }
                }
            }
            SettingsDivider()
            // Blocking follows the same pattern: optimistic flip, reverted only when
            // `setContactBlocked` throws.
            SwitchRow(zString("[CS_BLOCK]", "Block contact"), blocked.value) { nv ->
                blocked.value = nv
                scope.launch {
                    try { setContactBlocked(client, token, contact.id, nv, onRefreshContacts) } catch (_: Exception) { blocked.value = !nv }
                }
            }
        }
        Spacer(Modifier.height(18.dp))

        // Both rows only open a dialog; the report and the deletion happen in the dialogs further
        // down.
        SettingsSection(zString("[CS_DANGER]", "Contact")) {
            ActionRow(zString("[CS_REPORT]", "Report contact"), darkRed) { showReport.value = true }
            SettingsDivider()
            ActionRow(zString("[CS_DELETE]", "Delete contact"), darkRed) { showDelete.value = true }
        }
        Spacer(Modifier.height(30.dp))
    }

    // The crop dialog is shown while a source bitmap is set. Save and cancel both clear it first,
    // which closes the dialog before any upload starts.
    cropSource.value?.let { source ->
        CircularCropDialog(
            source = source,
            onCancel = { cropSource.value = null },
            onSave = { cropped ->
                cropSource.value = null
                val file = File(context.cacheDir, "contact_crop_${contact.id}.png")
                scope.launch {
                    // The file name includes the contact id, so a later crop for the same contact
                    // overwrites the same cache file. The PNG quality argument has no effect
                    // because PNG is lossless.
                    withContext(Dispatchers.IO) { file.outputStream().use { cropped.compress(Bitmap.CompressFormat.PNG, 100, it) } }
                    // A contact without a username passes an empty string here.
                    uploadGalleryPhoto(context, Uri.fromFile(file), client, token, scope, contactPhoto, displayName,
                        contact.masterKey, contact.id, contact.toUsername ?: "")
                }
            }
        )
    }

    // Any exception from the report task becomes `ok = false`. The user then sees the generic
    // error toast instead of "Report sent".
    if (showReport.value) {
        ReportContactDialog(
            onDismiss = { showReport.value = false },
            onSend = { reason, details ->
                showReport.value = false
                scope.launch {
                    val ok = try {
                        ReportContactTask(client, token, contact.id, contact.room, reason.key, details).execute(); true
                    } catch (_: Exception) { false }
                    Toast.makeText(context,
                        if (ok) CalvenixLocaleManager.getZString(context, "[CS_RPT_SENT]", "Report sent")
                        else CalvenixLocaleManager.getZString(context, "CHAT_ERR_GENERIC", "Error"),
                        Toast.LENGTH_SHORT).show()
                }
            }
        )
    }

    // Confirming closes the dialog first. `onBack()` runs only after `deleteContactAndClose`
    // returns; if it throws, `onBack()` is skipped.
    if (showDelete.value) {
        AlertDialog(
            onDismissRequest = { showDelete.value = false },
            containerColor = DarkBg2,
            title = { Text(zString("[CS_DELETE_T]", "Delete this contact?"), color = Color.White) },
            text = { Text(zString("[CS_DELETE_D]", "The contact and your chat with it are removed."), color = darkMuted) },
            confirmButton = {
                TextButton(onClick = {
                    showDelete.value = false
                    scope.launch {
                        deleteContactAndClose(client, token, contact.id, chatContact, onSubScreenOpenChanged, onRefreshContacts)
                        onBack()
                    }
                }) { Text(zString("delete", "Delete"), color = darkRed) }
            },
            dismissButton = {
                TextButton(onClick = { showDelete.value = false }) { Text(zString("cancel", "Cancel"), color = darkMuted) }
            }
        )
    }
}

/**
 * The row and the radio button share `onClick`, so tapping the label or the button has the same
 * effect.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onClick, colors = RadioButtonDefaults.colors(selectedColor = darkCyan, unselectedColor = darkMuted))
        Text(label, color = Color.White, fontSize = 14.sp)
    }
}

/**
 * The `Switch` has no handler of its own (`onCheckedChange = null`). The whole row's `toggleable`
 * handles taps and passes `!checked` to `onChange`.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = darkCyan))
    }
}

@Composable
private fun ActionRow(label: String, color: Color, onClick: () -> Unit) {
    Text(
        label, color = color, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp)
    )
}

@Composable
private fun ReportContactDialog(onDismiss: () -> Unit, onSend: (ReportReason, String) -> Unit) {
    // This state lives inside the dialog, which leaves composition when hidden. Each opening
    // therefore starts at the first reason with empty details.
    val reason = remember { mutableStateOf(REPORT_REASONS.first()) }
    val details = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DarkBg2,
        title = { Text(zString("[CS_REPORT]", "Report contact"), color = Color.White) },
        text = {
            Column {
                REPORT_REASONS.forEach { r ->
                    ChoiceRow(zString(r.labelKey, r.fallback), reason.value == r) { reason.value = r }
                }
                Spacer(Modifier.height(8.dp))
                DarkCalvenixTextField(
                    value = details.value,
                    onValueChange = { details.value = it },
                    placeholder = zString("[CS_RPT_DETAILS]", "Details (optional)"),
                    singleLine = false,
                    minLines = 2
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onSend(reason.value, details.value.trim()) }) { Text(zString("[CS_RPT_SEND]", "Send report"), color = darkRed) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(zString("cancel", "Cancel"), color = darkMuted) }
        }
    )
}

/**
 * Pinch and drag the picture under a round frame; Save returns the square the circle covers.
 */
@Composable
private fun CircularCropDialog(source: Bitmap, onCancel: () -> Unit, onSave: (Bitmap) -> Unit) {
    // A bitmap of W×H pixels is shown in a fixed 260 dp round frame. At zoom 1 it is scaled by
    // `base` so its shorter side exactly fills the frame.
    val boxDp = 260.dp
    val boxPx = with(LocalDensity.current) { boxDp.toPx() }
    val srcW = source.width.toFloat()
    val srcH = source.height.toFloat()
    // At zoom 1 the shorter side just fills the frame.
    val base = boxPx / minOf(srcW, srcH)
    val zoom = remember(source) { mutableStateOf(1f) }
    val pan = remember(source) { mutableStateOf(Offset.Zero) }
    val image = remember(source) { source.asImageBitmap() }
    // Save inverts the drawing transform. The square side in source pixels is the frame size
    // divided by the current scale. The centre is the bitmap centre moved by the pan divided by
    // the scale. The side and corner are clamped to lie inside the bitmap. For example, with
    // `boxPx` 780, a 1200×900 source, zoom 1 and no pan: `base` ≈ 0.867, side = 900, centre =
    // (600, 450), so left = 150 and top = 0.
    AlertDialog(
        onDismissRequest = onCancel,
        containerColor = DarkBg2,
        title = { Text(zString("[CS_PHOTO_CROP]", "Move and scale"), color = Color.White) },
        text = {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Canvas(
                    modifier = Modifier
                        .size(boxDp)
                        .clip(CircleShape)
                        .border(2.dp, darkCyan, CircleShape)
                        .pointerInput(source) { detectCircularCropGestures(zoom, pan, srcW, base, srcH, boxPx) }
                ) {
                    // The scaled image is centred in the frame, then moved by `pan`. With the
                    // 1200×900 example at zoom 1 it is drawn 1040×780 at offset (-130, 0), so only
                    // the middle shows through the circle.
                    val scale = base * zoom.value
                    val w = srcW * scale
                    val h = srcH * scale
                    drawImage(
                        image,
                        dstOffset = IntOffset(((boxPx - w) / 2f + pan.value.x).toInt(), ((boxPx - h) / 2f + pan.value.y).toInt()),
                        dstSize = IntSize(w.toInt(), h.toInt())
                    )
                    // A faint white ring drawn over the image marks the crop edge inside the cyan
                    // border.
                    drawCircle(Color.White.copy(alpha = 0.4f), style = Stroke(width = 1.dp.toPx()))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val scale = base * zoom.value
                val side = (boxPx / scale).toInt().coerceIn(1, minOf(source.width, source.height))
                val cx = srcW / 2f - pan.value.x / scale
                val cy = srcH / 2f - pan.value.y / scale
                val left = (cx - side / 2f).toInt().coerceIn(0, source.width - side)
                val top = (cy - side / 2f).toInt().coerceIn(0, source.height - side)
                onSave(Bitmap.createBitmap(source, left, top, side, side))
            }) { Text(zString("[CS_PHOTO_SAVE]", "Save"), color = darkCyan) }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text(zString("cancel", "Cancel"), color = darkMuted) }
        }
    )
}
