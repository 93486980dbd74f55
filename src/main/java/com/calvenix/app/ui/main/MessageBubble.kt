/*
 * Renders one chat message and the reactions beneath it. The content shown is picked in a fixed
 * order: a decoded image, a voice note, location coordinates, or a generic file row, decided by
 * MIME type, message type and attachment fields. Received images without local bytes are
 * downloaded through apiClient and decrypted with masterKey. Voice notes go to VoiceNotePlayer,
 * which keeps a MediaPlayer for as long as it is composed. Text passes through linkedText to build
 * links. A long press sets showActions, which shows MessageActionsSheet wired to the caller's
 * callbacks. The shared messages list is searched for the quoted message and also passed to
 * markPhotoSeen.
 */
package com.calvenix.app.ui.main

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkGlass
import com.calvenix.app.ui.theme.DarkInk
import com.calvenix.app.ui.theme.DarkMuted
import com.calvenix.app.ui.theme.DarkRed
import com.calvenix.app.ui.theme.DarkAmber
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import kotlinx.coroutines.launch

/**
 * One chat message: the sender (in groups), the quoted reply, the attachment, the text with its
 * links, reactions, star, time and read marks. A long press opens [MessageActionsSheet].
 */
@Composable
fun MessageBubble(
    msg: ChatMessage,
    token: String,
    masterKey: String,
    apiClient: CalvenixApiClient,
    messages: SnapshotStateList<ChatMessage>,
    myProfileId: Int,
    isGroupChat: Boolean,
    onHide: () -> Unit,
    onDeleteForMe: () -> Unit,
    onReply: () -> Unit,
    onStar: () -> Unit,
    onReact: (String) -> Unit,
    onCopyToSecureBox: () -> Unit,
    onDeleteForEveryone: () -> Unit,
    onImageClick: (ByteArray, String?, String?) -> Unit,
    disableRemoteLinks: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Set by the long-press detector and cleared only by the sheet's onDismiss.
    val showActions = remember { mutableStateOf(false) }
    // Disables the file row while a download is running; it is set before launch and handed to
    // downloadAttachment, which receives the same state.
    val isDownloading = remember { mutableStateOf(false) }
    // replyTo is a string compared with each id's string form through a linear search. The result
    // is null when the original is not in the loaded list, and the placeholder text is shown
    // instead.
    val replied = msg.replyTo?.let { r -> messages.firstOrNull { it.id.toString() == r } }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
        horizontalAlignment = if (msg.isMine) Alignment.End else Alignment.Start,
    ) {
        Column(
            modifier = Modifier
                .sizeIn(maxWidth = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (msg.isMine) DarkCyan.copy(alpha = 0.18f) else DarkGlass)
                .pointerInput(msg.id) { detectTapGestures(onLongPress = { showActions.value = true }) }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Sender names appear only on other people's messages in group chats, and only when
            // the name is not blank.
            if (isGroupChat && !msg.isMine && !msg.senderName.isNullOrBlank()) {
                Text(msg.senderName, color = DarkCyan, fontSize = 12.sp)
            }
            if (msg.replyTo != null) {
                // A quoted message with blank text shows its attachment name instead, e.g. text ""
                // and name "a.jpg" shows "a.jpg". A missing message, or a null attachment name,
                // falls back to "Original message".
                Text(
                    replied?.text?.ifBlank { replied.attachmentName } ?: CalvenixLocaleManager.zString("CHAT_REPLY_MISSING", "Original message"),
                    color = DarkMuted,
                    fontSize = 12.sp,
                    maxLines = 2,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0x14FFFFFF))
                        .padding(6.dp),
                )
                Spacer(Modifier.size(4.dp))
            }
            // The "== true" comparison makes a null MIME type count as not an image, and likewise
            // for audio below.
            val isImage = msg.attachmentMime?.startsWith("image/") == true
            val isAudio = msg.attachmentMime?.startsWith("audio/") == true
            // A received photo is downloaded and decrypted for display; a sent one shows its local bytes.
            val imageBytes = remember(msg.id) { mutableStateOf(msg.attachmentLocalBytes) }
            // A download is needed only for an image with no bytes yet and a URL to fetch from.
            if (isImage && imageBytes.value == null && msg.attachmentUrl != null) {
                // Keyed on the URL, so recomposition does not refetch. On failure imageBytes stays
                // null and no image is drawn; takeIf maps an empty decryption result to null as
                // well.
                LaunchedEffect(msg.attachmentUrl) {
                    apiClient.downloadEncryptedFile(token, msg.attachmentUrl).onSuccess {
                        imageBytes.value = MessageCrypto.decryptFile(it, masterKey).takeIf { b -> b.isNotEmpty() }
                    }
                }
            }
            val shown = imageBytes.value
            if (isImage && shown != null) {
                // Decoding is remembered per byte array. If the bytes are not a valid image, the
                // bitmap is null and nothing is drawn.
                val bitmap = remember(shown) { BitmapFactory.decodeByteArray(shown, 0, shown.size) }
                if (bitmap != null) {
                    Image(
                        bitmap.asImageBitmap(),
                        contentDescription = msg.attachmentName,
                        modifier = Modifier
                            .sizeIn(maxWidth = 260.dp, maxHeight = 260.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable {
                                onImageClick(shown, msg.senderName, msg.time)
                                // markPhotoSeen runs only for received photos whose extraData is
                                // not already "photosee".
                                if (!msg.isMine && msg.extraData != "photosee") {
                                    scope.launch { markPhotoSeen(apiClient, token, msg, messages) }
                                }
                            },
                    )
                }
            } else if (isAudio && msg.attachmentUrl != null) {
                VoiceNotePlayer(msg, apiClient, token, masterKey)
            } else if (msg.messageType == "location" && msg.latitude != null && msg.longitude != null) {
                // Locale.US keeps a dot as the decimal separator, e.g. 48.8583701 and 2.2944813
                // become "48.85837, 2.29448".
                Text(
                    "%.5f, %.5f".format(java.util.Locale.US, msg.latitude, msg.longitude),
                    color = DarkCyan,
                    fontSize = 13.sp,
                    modifier = Modifier.clickable {
                        // The coordinates go in both the geo location and its q query.
                        val geo = Uri.parse("geo:${msg.latitude},${msg.longitude}?q=${msg.latitude},${msg.longitude}")
                        // Exceptions are swallowed, e.g. when no app handles geo URIs, so the tap
                        // simply does nothing.
                        try { context.startActivity(Intent(Intent.ACTION_VIEW, geo)) } catch (_: Exception) {}
                    },
                )
            } else if (msg.attachmentUrl != null || msg.attachmentName != null) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.clickable(enabled = msg.attachmentUrl != null && !isDownloading.value) {
                        // Set before launching so a quick second tap already sees the row
                        // disabled.
                        isDownloading.value = true
                        scope.launch { downloadAttachment(apiClient, token, msg, context, masterKey, isDownloading) }
                    },
                ) {
                    Icon(Icons.Default.AttachFile, contentDescription = null, tint = DarkInk, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(msg.attachmentName ?: "file", color = DarkInk, fontSize = 14.sp)
                    // Integer division rounds down, e.g. 1536 bytes shows "1 KB" and anything
                    // under 1024 shows "0 KB".
                    msg.attachmentSize?.let { Text("  ${it / 1024} KB", color = DarkMuted, fontSize = 12.sp) }
                }
            }
            // The three in-flight states show a progress bar and FAILED shows an error line; any
            // other state shows neither.
            if (msg.uploadState == UploadState.ENCODING || msg.uploadState == UploadState.UPLOADING || msg.uploadState == UploadState.SENDING) {
                LinearProgressIndicator(progress = { msg.uploadProgress }, modifier = Modifier.width(160.dp).padding(vertical = 4.dp))
            } else if (msg.uploadState == UploadState.FAILED) {
                Text(CalvenixLocaleManager.zString("CHAT_UPLOAD_FAILED", "Upload failed"), color = DarkRed, fontSize = 12.sp)
            }
            if (msg.text.isNotEmpty()) {
                Text(linkedText(msg.text, disableRemoteLinks), color = DarkInk, fontSize = 15.sp)
            }
            // Aligned to the end inside the bubble, so the star, edit mark, time and ticks sit
            // bottom-right for both senders.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.align(Alignment.End)) {
                if (msg.isStarred) Icon(Icons.Default.Star, contentDescription = "Starred", tint = DarkAmber, modifier = Modifier.size(12.dp))
                if (msg.isEdited) Text(CalvenixLocaleManager.zString("CHAT_EDITED", "edited") + " ", color = DarkMuted, fontSize = 11.sp)
                Text(msg.time, color = DarkMuted, fontSize = 11.sp)
                // Own messages show two ticks in cyan once read, and a single muted tick before
                // that.
                if (msg.isMine) Text(if (msg.isRead) " ✓✓" else " ✓", color = if (msg.isRead) DarkCyan else DarkMuted, fontSize = 11.sp)
            }
        }
        if (msg.reactions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 2.dp)) {
                // Each reaction maps an emoji to the profile ids that chose it; the count is that
                // collection's size, highlighted in cyan when myProfileId is among them.
                msg.reactions.forEach { (emoji, who) ->
                    Text(
                        "$emoji ${who.size}",
                        fontSize = 12.sp,
                        color = if (myProfileId in who) DarkCyan else DarkInk,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(DarkGlass)
                            .clickable { onReact(emoji) }
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
            }
        }
    }

    if (showActions.value) {
        // The sheet gets only flags and callbacks; the actions themselves run in the caller's
        // lambdas, except copy-text, which uses the clipboard here.
        MessageActionsSheet(
            isMine = msg.isMine,
            hasText = msg.text.isNotBlank(),
            canSaveAttachment = msg.attachmentUrl != null,
            isStarred = msg.isStarred,
            myReactions = msg.reactions.filterValues { myProfileId in it }.keys,
            onReact = onReact,
            onCopyText = {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("message", msg.text))
            },
            onReply = onReply,
            onCopyToSecureBox = onCopyToSecureBox,
            onStar = onStar,
            onHide = onHide,
            onDeleteForMe = onDeleteForMe,
            onDeleteForEveryone = onDeleteForEveryone,
            onDismiss = { showActions.value = false },
        )
    }
}

/**
 * A voice note: the first tap downloads, decrypts and plays it; later taps pause and resume.
 */
@Composable
private fun VoiceNotePlayer(msg: ChatMessage, apiClient: CalvenixApiClient, token: String, masterKey: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One player per composed VoiceNotePlayer; the result of MediaPlayerReleaser is what the
    // effect runs when the player leaves composition.
    val mediaPlayer = remember { MediaPlayer() }
    DisposableEffect(mediaPlayer) { MediaPlayerReleaser(mediaPlayer) }
    val isPlaying = remember { mutableStateOf(false) }
    val duration = remember { mutableIntStateOf(0) }
    val progress = remember { mutableFloatStateOf(0f) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A playing note pauses. A duration above zero is taken to mean the audio is already
        // loaded, so playback resumes and progress tracking restarts. Otherwise the first tap
        // starts the download task.
        IconButton(onClick = {
            when {
                isPlaying.value -> { mediaPlayer.pause(); isPlaying.value = false }
                duration.intValue > 0 -> {
                    mediaPlayer.start()
                    isPlaying.value = true
                    // Each resume launches its own tracking coroutine, sharing the same progress
                    // and isPlaying states.
                    scope.launch { trackVoiceProgress(mediaPlayer, isPlaying, duration, progress) }
                }
                else -> scope.launch {
                    VoiceMessageDownloadTask(apiClient, token, msg.attachmentUrl, masterKey, context, mediaPlayer, duration, isPlaying, progress).run()
                }
            }
        }) {
            Icon(
                if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying.value) "Pause" else "Play",
                tint = DarkCyan,
            )
        }
        LinearProgressIndicator(progress = { progress.floatValue }, modifier = Modifier.width(120.dp))
    }
}

/**
 * The message text with its links: opened in the browser on tap, or, with remote links disabled
 * by the Protector, shown without their scheme and not clickable.
 */
private fun linkedText(text: String, disableRemoteLinks: Boolean): AnnotatedString = buildAnnotatedString {
    // last marks the first index after the previous match, so the plain text between links is
    // copied unchanged.
    var last = 0
    CalvenixLinks.REGEX.findAll(text).forEach { m ->
        append(text.substring(last, m.range.first))
        // For example, in "see x.com now" with a match at 4..8, "see " is appended first, then the
        // link. last then becomes 9 and " now" follows after the loop.
        if (disableRemoteLinks) append(CalvenixLinks.safeForm(m.value))
        else withLink(LinkAnnotation.Url(CalvenixLinks.browserForm(m.value))) { append(m.value) }
        // range.last is inclusive, hence the +1.
        last = m.range.last + 1
    }
    append(text.substring(last))
}
