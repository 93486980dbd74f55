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
