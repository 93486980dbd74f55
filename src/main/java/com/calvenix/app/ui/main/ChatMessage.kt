package com.calvenix.app.ui.main

/**
 * Represents a single chat message displayed in the conversation view.
 *
 * @param id          Message identifier.
 * @param text        Message text content.
 * @param isMine      True when the sender is the logged-in user (outgoing message).
 * @param time        Human-readable message time string.
 * @param isRead      Whether the message has been marked as read.
 * @param isDelivered Whether the message has been delivered.
 * @param replyTo     The message this is a reply to (null if not a reply).
 * @param isEdited    Whether the message has been edited after sending.
 * @param senderName  Display name of the sender.
 * @param attachmentUrl  Reference to the attached file.
 * @param attachmentName Original filename.
 * @param attachmentMime MIME type of the attachment.
 * @param attachmentSize Attachment size.
 * @param attachmentLocalBytes Raw attachment bytes held locally.
 */
data class ChatMessage(
    val id: Long,
    val text: String,
    val isMine: Boolean,
    val time: String,
    val isRead: Boolean = false,
    val isDelivered: Boolean = true,
    val replyTo: String? = null,
    val isEdited: Boolean = false,
    val senderName: String? = null,
    val attachmentUrl: String? = null,
    val attachmentName: String? = null,
    val attachmentMime: String? = null,
    val attachmentSize: Int? = null,
    val attachmentLocalBytes: ByteArray? = null,
    val userStatus: String = "visible",
    val isStarred: Boolean = false,
    val reactions: Map<String, List<Int>> = emptyMap(),
    val messageType: String = "text",
    val latitude: Double? = null,                // for location messages
    val longitude: Double? = null,
    // ── Upload tracking, extra data and expiration ──
    val uploadState: UploadState = UploadState.NONE,
    val uploadProgress: Float = 0f,
    val extraData: String? = null,
    val expiresAtMillis: Long = 0L,
)

/**
 * The screen's form of a server message: the body is decrypted with the room's master key and its
 * `{"t":…,"att":{u,n,m,s}}` or location (`lat`/`lng`) wrapper unpacked, as the live MQTT path does;
 * [replyTo] holds the replied message's id. An own message is read once another member's last read
 * id in [readStatus] reaches it.
 */
fun com.calvenix.network.CalvenixMessage.toChatMessage(
    myProfileId: Int,
    masterKey: String,
    readStatus: Map<String, Long>? = null
): ChatMessage {
    val plain = if (masterKey.isNotEmpty() && body.isNotEmpty())
        com.calvenix.crypto.MessageCrypto.decrypt(body, masterKey) else body
    val wrapper = try {
        if (plain.trimStart().startsWith("{")) org.json.JSONObject(plain) else null
    } catch (_: Exception) { null }
    val att = wrapper?.optJSONObject("att")
    val time = try {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
        sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
        sdf.parse(createdAt.take(19))?.let { java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(it) } ?: ""
    } catch (_: Exception) { "" }
    val mine = senderId == myProfileId
    return ChatMessage(
        id = id,
        text = wrapper?.optString("t", plain) ?: plain,
        isMine = mine,
        time = time,
        isRead = mine && readStatus.orEmpty().any { (pid, last) -> pid != myProfileId.toString() && last >= id },
        replyTo = replyToId?.toString(),
        isEdited = isEdited,
        senderName = senderUsername,
        attachmentUrl = att?.optString("u", null),
        attachmentName = att?.optString("n", null),
        attachmentMime = att?.optString("m", null),
        attachmentSize = if (att?.has("s") == true) att.optInt("s", 0) else null,
        userStatus = userStatus,
        isStarred = isStarred,
        reactions = reactions,
        messageType = messageType,
        latitude = wrapper?.takeIf { it.has("lat") }?.optDouble("lat"),
        longitude = wrapper?.takeIf { it.has("lng") }?.optDouble("lng"),
        extraData = extraData,
    )
}

/** A loaded page as the chat lists it: oldest first, messages deleted for me left out. */
fun com.calvenix.network.CalvenixMessagesResponse.toChatMessages(myProfileId: Int, masterKey: String): List<ChatMessage> =
    messages.filter { it.userStatus != "deleted" }.reversed().map { it.toChatMessage(myProfileId, masterKey, readStatus) }
