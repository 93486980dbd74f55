/*
 * Shows one conversation and ties its screen state to the network and the device. The message list
 * and read map are keyed by room. The server load fills them first, then the MQTT event collector
 * keeps them current, and both effects restart when the room changes. The input text drives typing
 * signals through an effect that restarts on every change. Text, voice, photo, file and location
 * sends each hand the shared message list and the room's key to helper functions launched in the
 * screen's coroutine scope. The clear, protector-reveal, outgoing-call and image-viewer dialogs
 * are drawn after the main column, so they appear over it, and state flags set from the header,
 * the list items and those helpers drive them.
 */
package com.calvenix.app.ui.main

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.calvenix.app.SessionManager
import com.calvenix.app.protector.DocRevealRequest
import com.calvenix.app.protector.PhotoRevealRequest
import com.calvenix.app.protector.ProtectorDocRevealDialog
import com.calvenix.app.protector.ProtectorPhotoRevealDialog
import com.calvenix.app.service.MqttEventBus
import com.calvenix.app.ui.call.CallScreen
import com.calvenix.app.ui.locales.CalvenixLocaleManager
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.app.ui.theme.DarkBg
import com.calvenix.app.ui.theme.DarkBlue
import com.calvenix.app.ui.theme.DarkCyan
import com.calvenix.app.ui.theme.DarkGlass
import com.calvenix.app.ui.theme.DarkInk
import com.calvenix.app.ui.theme.DarkMuted
import com.calvenix.app.ui.theme.DarkRed
import com.calvenix.crypto.MessageCrypto
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixContact
import com.calvenix.shared.network.AndroidMqttClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

/**
 * The chat with one contact or group: its messages (loaded from the server, then live over MQTT),
 * the input with reply, typing and send, read marks, the message actions, clearing, and the
 * attachments (files, photos, voice notes, location). Leaving the screen unsubscribes the room.
 */
@Composable
fun ChatScreen(
    contact: CalvenixContact,
    token: String,
    myProfileId: Int,
    onBack: () -> Unit,
    onOpenContactSettings: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Remembered without a key, so one client serves the whole life of this composition.
    val apiClient = remember { CalvenixApiClient(context) }
    val mqttClient = AndroidMqttClient.shared
    val room = contact.room
    val masterKey = contact.masterKey
    // Only the exact value "group" counts as a group. Any other type, including null, is treated
    // as a one-to-one chat and gets the call buttons.
    val isGroupChat = contact.contactType == "group"
    // When all three names are null the title is empty, and the outgoing call's initial then falls
    // back to "?".
    val title = contact.groupName ?: contact.displayName ?: contact.toUsername ?: ""

    // Keyed by room, so opening another room starts from an empty list and read map. The states
    // below have no key, so reply target, input text and dialog flags carry over if this
    // composition is reused for another room.
    val messages = remember(room) { mutableStateListOf<ChatMessage>() }
    val readStatusMap = remember(room) { mutableStateMapOf<String, Long>() }
    // Held as a MutableState so the message items can set it and sendChatMessage can read or clear
    // it.
    val replyingToMessage = remember { mutableStateOf<ChatMessage?>(null) }
    val isSending = remember { mutableStateOf(false) }
    val peerTyping = remember { mutableStateOf(false) }
    var inputText by remember { mutableStateOf("") }
    // True while a typing start has gone out without its matching stop.
    var typingSent by remember { mutableStateOf(false) }
    var showClearDialog by remember { mutableStateOf(false) }
    var showAttachMenu by remember { mutableStateOf(false) }
    var isRecording by remember { mutableStateOf(false) }
    // Remembered once; any recording still running when the screen leaves is cancelled by the
    // dispose effect further down.
    val recorder = remember { VoiceNoteRecorder(context) }
    val docReveal = remember { mutableStateOf<DocRevealRequest?>(null) }
    val photoReveal = remember { mutableStateOf<PhotoRevealRequest?>(null) }
    val imageViewerBytes = remember { mutableStateOf<ByteArray?>(null) }
    val imageViewerSender = remember { mutableStateOf<String?>(null) }
    val imageViewerTime = remember { mutableStateOf<String?>(null) }
    // The viewer opens only when this flag is true and bytes are present. Sender and time may stay
    // null.
    val showImageViewer = remember { mutableStateOf(false) }
    // The call placed from the header: null while none, else whether it is a video call.
    var outgoingCallVideo by remember { mutableStateOf<Boolean?>(null) }

    // Protector settings are stored per profile, each defaulting to on.
    val prefs = remember { SecureStorageManager(context).sharedPreferences }
    // Read again on every recomposition, under keys that carry the profile id.
    val protectorClearPhotos = prefs.getBoolean("protector_clear_meta_data_photos_$myProfileId", true)
    val protectorClearDocs = prefs.getBoolean("protector_clear_meta_data_documents_$myProfileId", true)
    val protectorDisableLinks = prefs.getBoolean("protector_deactivate_url_$myProfileId", true)
    // Computed once per composition from the active account's phrase. With no account or an empty
    // phrase, an empty string is passed to every message item instead.
    val secureBoxFullHash = remember {
        SessionManager.activeAccount?.cryptoPhrase?.takeIf { it.isNotEmpty() }?.let { MessageCrypto.computeFullHash(it) } ?: ""
    }

    // Join the room, load its messages, then mark them read whenever the app is unlocked.
    LaunchedEffect(room) {
        // A failed subscribe is swallowed, so the message load below still runs.
        runCatching { mqttClient.subscribeToRoom(room) }
        // On failure nothing is added, and the list keeps whatever the live events put in it.
        apiClient.getMessages(token, room).onSuccess { d ->
            // Messages deleted for me stay out; one sent or received while the load ran stays in.
            val loaded = d.toChatMessages(myProfileId, masterKey)
            // Example: live list [B, C], loaded [A, B]. Removing B gives [C], and inserting at the
            // front gives [A, B, C]. Server order comes first, and messages seen only live stay at
            // the end.
            messages.removeAll { m -> loaded.any { it.id == m.id } }
            messages.addAll(0, loaded)
            // Merges rather than replaces: receipts received live under other keys stay, and keys
            // the server returns take the server's value.
            readStatusMap.putAll(d.readStatus)
        }
        // collect suspends for as long as the flow runs, so this effect stays here until the room
        // changes or the screen leaves. No step can follow it.
        InactivityTracker.isLocked.collect(MarkReadFlowCollector(token, room, context, messages, apiClient))
    }
    // Live messages, typing and read receipts of this room.
    LaunchedEffect(room) {
        // Kept in its own effect so live events are handled from the start rather than after the
        // load above finishes. A null auto-delete time is passed as 0.
        MqttEventBus.events.collect(
            MqttEventCollector(room, myProfileId, messages, masterKey, contact.autoDeleteSeconds ?: 0, token,
                coroutineScope, readStatusMap, peerTyping, apiClient)
        )
    }
    // The unsubscribe runs in its own scope: the screen's scope is cancelled as it leaves.
    DisposableEffect(room) { ChatScreenDisposeEffect(room, CoroutineScope(Dispatchers.IO), mqttClient) }
    // Typing: started on the first keystroke, stopped 3 s after the last one or when the text is cleared.
    LaunchedEffect(inputText) {
        // Each change of inputText cancels the running block, including its delay, and starts it
        // again. Typing at 0 s and again at 2 s therefore sends one start and a single stop at 5
        // s.
        if (inputText.isEmpty()) {
            // Clearing the text sends a stop only if a start is still outstanding.
            if (typingSent) { sendTypingStop(mqttClient, room); typingSent = false }
            return@LaunchedEffect
        }
        // Marked before the send returns, so text cleared meanwhile still sends the stop.
        if (!typingSent) { typingSent = true; sendTypingStart(mqttClient, room) }
        // When the next keystroke cancels this delay, typingSent stays true, so that keystroke
        // sends no second start.
        delay(3000)
        sendTypingStop(mqttClient, room)
        typingSent = false
    }

    val listState = rememberLazyListState()
    // Runs whenever the count changes, removals included, and jumps to the last item without
    // animation.
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }

    // The MIME filter is given at launch, and the uri is null when the user backs out of the
    // picker.
    val pickPhoto = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) coroutineScope.launch {
            sendGalleryPhoto(context, uri, protectorClearPhotos, messages, masterKey, apiClient, token, isSending, photoReveal, room)
        }
    }
    // The camera writes its photo to a cache file shared through the FileProvider; it is then sent as a gallery photo.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    // The callback gets only a success flag, so the target uri is read from cameraUri, which is
    // set just before launch.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = cameraUri.value
        if (ok && uri != null) coroutineScope.launch {
            sendGalleryPhoto(context, uri, protectorClearPhotos, messages, masterKey, apiClient, token, isSending, photoReveal, room)
        }
    }
    // Voice notes: a tap on the microphone starts recording, a second tap stops and sends it.
    fun stopAndSendVoice() {
        // Cleared before stopping so the button returns to the microphone even if stop yields
        // nothing; a null result sends nothing.
        isRecording = false
        recorder.stop()?.let { (file, durationMs) ->
            coroutineScope.launch { sendVoiceMessage(file, masterKey, context, apiClient, token, isSending, durationMs, room, messages) }
        }
    }
    // Recording starts as soon as permission is granted, and isRecording takes start's result, so
    // a failed start leaves it false.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) isRecording = recorder.start()
    }
    // Leaving the screen cancels a recording in progress; it is not sent.
    DisposableEffect(recorder) { onDispose { recorder.cancel() } }
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) coroutineScope.launch {
            // A fresh upload object is built for each picked file and run in the screen's scope.
            ChatScreenFileUpload(context, uri, protectorClearDocs, messages, apiClient, token, isSending, docReveal, masterKey, room).run()
        }
    }

    fun send() {
        // Trimmed text is what gets sent, so whitespace-only input becomes empty and is dropped.
        val text = inputText.trim()
        // An empty message is not sent, nor a second one while the first is on its way.
        if (text.isEmpty() || isSending.value) return
        // Only set here. The flag is handed to sendChatMessage, and nothing in this function
        // resets it.
        isSending.value = true
        // Clearing the text also re-runs the typing effect, which sends a stop if a start is
        // outstanding.
        inputText = ""
        coroutineScope.launch {
            sendChatMessage(masterKey, context, text, apiClient, token, room, replyingToMessage, isSending, myProfileId, messages)
            // Sent after the message itself, in addition to any stop the typing effect sent when
            // the text was cleared.
            sendTypingStop2(mqttClient, room)
        }
    }

    // The system back gesture leaves the chat the same way the arrow does.
    BackHandler { onBack() }
    // imePadding keeps the input row above the on-screen keyboard.
    Column(modifier = Modifier.fillMaxSize().background(DarkBg).imePadding()) {
        // ── Header ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = DarkInk)
            }
            // Takes the header width left over by the buttons. A tap opens the contact settings,
            // as the gear does.
            Column(modifier = Modifier.weight(1f).clickable(onClick = onOpenContactSettings)) {
                Text(title, color = DarkInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                if (peerTyping.value) {
                    Text(CalvenixLocaleManager.zString("CHAT_TYPING", "typing…"), color = DarkCyan, fontSize = 12.sp)
                }
            }
            // Setting outgoingCallVideo opens the full-screen call dialog drawn at the end. Groups
            // get no call buttons.
            if (!isGroupChat) {
                IconButton(onClick = { outgoingCallVideo = false }) {
                    Icon(Icons.Default.Call, contentDescription = CalvenixLocaleManager.zString("CHAT_VOICE_CALL", "Voice call"), tint = DarkMuted)
                }
                IconButton(onClick = { outgoingCallVideo = true }) {
                    Icon(Icons.Default.Videocam, contentDescription = CalvenixLocaleManager.zString("CHAT_VIDEO_CALL", "Video call"), tint = DarkMuted)
                }
            }
            IconButton(onClick = { showClearDialog = true }) {
                Icon(Icons.Default.DeleteSweep, contentDescription = "Clear chat", tint = DarkMuted)
            }
            IconButton(onClick = onOpenContactSettings) {
                Icon(Icons.Default.Settings, contentDescription = "Contact settings", tint = DarkMuted)
            }
        }
        // ── Messages ──
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Keys come from message ids, and Compose rejects duplicate keys in one list. The
            // id-based removal before the initial insert keeps loaded messages from duplicating
            // live ones.
            items(
                count = messages.size,
                key = ChatScreenItemKey({ (it as ChatMessage).id }, messages),
                contentType = ChatScreenItemContentType(NullContentType, messages),
            ) { index ->
                ChatScreenItemContent(
                    messages[index], coroutineScope, apiClient, token, masterKey, messages, myProfileId, isGroupChat,
                    context, protectorDisableLinks, replyingToMessage, secureBoxFullHash,
                    imageViewerBytes, imageViewerSender, imageViewerTime, showImageViewer,
                )
            }
        }
        // ── Reply preview ──
        replyingToMessage.value?.let { r ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).clip(RoundedCornerShape(10.dp))
                    .background(DarkGlass).padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When the text is blank, the attachment name stands in; with neither, only the
                // label shows.
                Text(
                    CalvenixLocaleManager.zString("CHAT_REPLYING_TO", "Reply to") + ": " + r.text.ifBlank { r.attachmentName ?: "" },
                    color = DarkMuted, fontSize = 13.sp, maxLines = 1, modifier = Modifier.weight(1f),
                )
                // Cancelling the reply removes this preview, since it is drawn only while a target
                // is set.
                IconButton(onClick = { replyingToMessage.value = null }) {
                    Icon(Icons.Default.Close, contentDescription = "Cancel reply", tint = DarkMuted)
                }
            }
        }
        // ── Input ──
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box {
                IconButton(onClick = { showAttachMenu = true }) {
                    Icon(Icons.Default.AttachFile, contentDescription = "Attach", tint = DarkMuted)
                }
                DropdownMenu(expanded = showAttachMenu, onDismissRequest = { showAttachMenu = false }) {
                    // One item per enum entry, in declaration order. The when below must cover
                    // each entry.
                    AttachOption.entries.forEach { option ->
                        DropdownMenuItem(
                            text = { Text(CalvenixLocaleManager.zString(option.labelKey, option.labelDefault)) },
                            onClick = {
                                showAttachMenu = false
                                when (option) {
                                    AttachOption.GALLERY -> pickPhoto.launch("image/*")
                                    AttachOption.CAMERA -> {
                                        // The file name carries the current millisecond. The
                                        // authority must match the one declared for the app's
                                        // FileProvider.
                                        val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
                                        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
                                        // Stored before launch because the result callback
                                        // receives only a boolean.
                                        cameraUri.value = uri
                                        takePhoto.launch(uri)
                                    }
                                    // Any MIME type may be picked here.
                                    AttachOption.FILE -> pickFile.launch("*/*")
                                    // The location path is given neither isSending nor the reply
                                    // target.
                                    AttachOption.LOCATION ->
                                        requestLocationAndSend(context, apiClient, token, room, masterKey, coroutineScope, messages)
                                }
                            },
                        )
                    }
                }
            }
            // Grows with the text up to five lines.
            OutlinedTextField(
                value = inputText,
                onValueChange = { inputText = it },
                placeholder = { Text(CalvenixLocaleManager.zString("CHAT_INPUT_HINT", "Message")) },
                modifier = Modifier.weight(1f),
                maxLines = 5,
            )
            Spacer(Modifier.width(4.dp))
            // Non-blank input swaps the microphone for the send button. Whitespace-only input
            // keeps the microphone.
            if (inputText.isBlank()) {
                IconButton(onClick = {
                    when {
                        // Order matters: a running recording is stopped and sent first, a granted
                        // permission starts one at once, and otherwise permission is requested.
                        isRecording -> stopAndSendVoice()
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                            PackageManager.PERMISSION_GRANTED -> isRecording = recorder.start()
                        else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) {
                    Icon(
                        if (isRecording) Icons.Default.Stop else Icons.Default.Mic,
                        contentDescription = if (isRecording) "Stop and send" else "Record voice note",
                        tint = if (isRecording) DarkRed else DarkCyan,
                    )
                }
            } else {
                // Disabled while isSending is true, matching the guard inside send().
                IconButton(onClick = { send() }, enabled = !isSending.value) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = DarkCyan)
                }
            }
        }
    }

    if (showClearDialog) {
        // The mode picked in the dialog goes to clearChatAndReload. It also receives the profile
        // id and master key, with which it rebuilds the list.
        ClearChatDialog(
            isGroup = isGroupChat,
            isCreator = contact.isCreator,
            onDismiss = { showClearDialog = false },
            onClear = { mode ->
                showClearDialog = false
                coroutineScope.launch { clearChatAndReload(apiClient, token, room, mode, context, messages, myProfileId, masterKey) }
            },
        )
    }
    // Each reveal dialog shows while its request is non-null; the photo and file helpers receive
    // these states.
    docReveal.value?.let { ProtectorDocRevealDialog(it) }
    photoReveal.value?.let { ProtectorPhotoRevealDialog(it) }
    // The outgoing call, full screen over the chat as the hub's incoming-call overlay is; it returns here once ended.
    outgoingCallVideo?.let { video ->
        Dialog(onDismissRequest = {}, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // An outgoing call starts with call id 0 and no SDP offer. The dialog's dismiss
            // request does nothing, so only onNavigateBack, which clears outgoingCallVideo, closes
            // it.
            CallScreen(
                roomName = room, callerName = title, callerInitial = title.firstOrNull()?.toString()?.uppercase() ?: "?",
                callerGradient = listOf(DarkCyan, DarkBlue), isVideoCall = video, isIncoming = false, isOutgoingCall = true,
                callId = 0, sdpOffer = null, token = token, activeProfileId = myProfileId, onNavigateBack = { outgoingCallVideo = null },
            )
        }
    }
    // Both conditions are needed: the flag set true and image bytes present.
    if (showImageViewer.value) {
        imageViewerBytes.value?.let { bytes ->
            ImageViewerDialog(bytes, imageViewerSender.value, imageViewerTime.value, onDismiss = { showImageViewer.value = false })
        }
    }
}
