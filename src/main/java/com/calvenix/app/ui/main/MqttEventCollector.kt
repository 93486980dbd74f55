/*
 * Handles live MQTT events for one open chat room by updating Compose state shared with the
 * screen, and ignores events for other rooms. Chat messages from other senders are deduplicated by
 * id, given a local HH:mm time, decrypted when a master key is set, unwrapped from an optional
 * JSON wrapper and appended. Each one then clears the typing flag and is reported as read in the
 * background. Typing events drive the peer typing flag, and read receipts mark own messages up to
 * the reported id as read.
 */
package com.calvenix.app.ui.main

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.calvenix.app.service.MqttEvent
import com.calvenix.crypto.MessageCrypto
import com.calvenix.network.CalvenixApiClient
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import org.json.JSONObject

class MqttEventCollector(
    private val room: String,
    private val myProfileId: Int,
    private val messages: SnapshotStateList<ChatMessage>,
    private val masterKey: String,
    private val autoDeleteSeconds: Int,
    private val token: String?,
    private val coroutineScope: CoroutineScope,
    private val readStatusMap: SnapshotStateMap<String, Long>,
    private val peerTyping: MutableState<Boolean>,
    private val apiClient: CalvenixApiClient
) : FlowCollector<MqttEvent> {

    override suspend fun emit(event: MqttEvent) {
        when (event) {
            is MqttEvent.ChatMessage -> {
                if (event.room != room) return  // filter out other chats
                val payload = event.payload
                val mqttId = payload.optLong("id", -1L)
                val mqttSenderId = payload.optInt("senderId", -1)
                // Messages whose sender id equals this profile are dropped, so this collector adds
                // only other senders' messages.
                if (mqttSenderId == myProfileId) return

                // A message whose id is already in the list is not added a second time.
                val alreadyExists = messages.any { it.id == mqttId }
                if (alreadyExists) return

                val mqttCreatedAt = payload.optString("createdAt", "")
                val timeStr = try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                    sdf.timeZone = TimeZone.getTimeZone("UTC")
                    // Only the first 19 characters, the date and the time to the second, are
                    // parsed as UTC, so fractional seconds or a zone suffix are ignored. For
                    // example, 14:05:30 UTC shows as 16:05 on a device at UTC+2. A blank or
                    // malformed value gives an empty time.
                    val d = sdf.parse(mqttCreatedAt.take(19))
                    val outFmt = SimpleDateFormat("HH:mm", Locale.getDefault()).apply {
                        timeZone = TimeZone.getDefault()
                    }
                    if (d != null) outFmt.format(d) else ""
                } catch (_: Exception) { "" }

                val mqttBody = payload.optString("body", "")
                // Decryption runs only when both a master key and a body are present. Otherwise
                // the body is used as it arrived.
                val decryptedBody = if (masterKey.isNotEmpty() && mqttBody.isNotEmpty())
                    MessageCrypto.decrypt(mqttBody, masterKey) else mqttBody

                // Parse attachment if present
                var displayText = decryptedBody
                var attUrl: String? = null
                var attName: String? = null
                var attMime: String? = null
                var attSize: Int? = null
                try {
                    // A body starting with a brace is read as a wrapper whose t field is the text
                    // and whose att object holds url, name, mime type and size. A missing t keeps
                    // the whole body as text, and a parse failure leaves the plain body.
                    if (decryptedBody.trimStart().startsWith("{")) {
                        val wrapper = JSONObject(decryptedBody)
                        displayText = wrapper.optString("t", decryptedBody)
                        wrapper.optJSONObject("att")?.let { att ->
                            attUrl = att.optString("u", null)
                            attName = att.optString("n", null)
                            attMime = att.optString("m", null)
                            // Size stays null when the s key is absent, so a missing size differs
                            // from zero.
                            attSize = if (att.has("s")) att.optInt("s", 0) else null
                        }
                    }
                } catch (_: Exception) {}

                // An empty value or the literal text null counts as no extra data.
                val mqttExtraData = payload.optString("extraData", null)
                    ?.takeIf { it.isNotEmpty() && it != "null" }

                // With auto-delete on, expiry counts from arrival on this device, so 30 seconds
                // gives now plus 30000 ms. A value of 0 means no expiry.
                messages.add(ChatMessage(
                    id = mqttId,
                    text = displayText,
                    isMine = false,
                    time = timeStr,
                    isDelivered = true,
                    isEdited = payload.optBoolean("isEdited", false),
                    senderName = payload.optString("senderUsername", null),
                    attachmentUrl = attUrl,
                    attachmentName = attName,
                    attachmentMime = attMime,
                    attachmentSize = attSize,
                    userStatus = "visible",
                    extraData = mqttExtraData,
                    expiresAtMillis = if (autoDeleteSeconds > 0L)
                        System.currentTimeMillis() + autoDeleteSeconds * 1000L
                    else 0L
                ))
                // A new message from the peer ends their typing indicator.
                peerTyping.value = false
                if (token != null) {
                    // The read report runs in its own coroutine, so emit returns without waiting
                    // for the network call.
                    coroutineScope.launch { apiClient.markMessagesRead(token, room, mqttId) }
                }
            }
            is MqttEvent.TypingIndicator -> {
                Log.d("ChatScreen", "TYPING in-screen room=${event.room}(me=$room) pid=${event.profileId}(me=$myProfileId) typing=${event.isTyping}")
                // Only typing events for this room from another profile change the indicator.
                if (event.room == room && event.profileId != myProfileId) {
                    peerTyping.value = event.isTyping
                }
            }
            is MqttEvent.ReadReceipt -> {
                if (event.room == room) {
                    // Store per-profileId read status
                    readStatusMap[event.profileId.toString()] = event.messageId
                    // Mark individual messages with id <= messageId as read
                    val lastReadId = event.messageId
                    // Each element is replaced with a copy instead of being changed in place, so
                    // the snapshot list registers the update. For a receipt with id 40, own unread
                    // messages 38 and 40 become read and 41 stays unread.
                    for (i in messages.indices) {
                        val msg = messages[i]
                        if (msg.isMine && !msg.isRead && msg.id <= lastReadId) {
                            messages[i] = msg.copy(isRead = true)
                        }
                    }
                }
            }
            else -> {}
        }
    }
}
