/*
 * Holds one contact as an immutable value: the two profile ids it links, room and key strings,
 * per-chat privacy, mute, ring and auto-clear settings, a last-message preview and optional group
 * details. Changes are made by copying it.
 */
package com.calvenix.network

/**
 * Only id, profileId, toProfileId, room and masterKey must be passed. Every other property has a
 * default, so a bare record starts unmuted, with calls, receipts and typing on and unreadCount 0.
 * Equality compares all properties.
 */
data class CalvenixContact(
    val id: Int,
    val contactGuid: String? = null,
    val createDateTime: String? = null,
    val profileId: Int,
    val toProfileId: Int,
    val inviteId: Int? = null,
    val inviteCode: String? = null,
    val isCreator: Boolean = false,
    val room: String,
    val masterKey: String,
    val displayName: String? = null,
    val toUsername: String? = null,
    val contactPhotoUrl: String? = null,
    val contactType: String = "private",
    val statusCode: String = "N",
    val onlineVisible: Boolean = true,
    val typingIndicator: Boolean = true,
    val readReceipts: Boolean = true,
    val muteChat: Boolean = false,
    val muteNotifications: Boolean = false,
    val ringSoundCode: String = "DEFAULT",
    val autoClearMode: String = "none",
    val autoClearAfter: Int = 0,
    val autoClearTrigger: String = "received",
    val allowAudioCall: Boolean = true,
    val allowVideoCall: Boolean = true,
    val unreadCount: Int = 0,
    val lastReadMessageId: Long? = null,
    val encryptedMasterKey: String? = null,
    val encryptedContactData: String? = null,
    val lastMessageBody: String? = null,
    val lastMessageSenderId: Int? = null,
    val lastMessageAt: String? = null,
    val lastMessageType: String? = null,
    val lastMessageSenderName: String? = null,
    val autoDeleteSeconds: Int? = null,
    // Group fields
    val groupName: String? = null,
    val groupDescription: String? = null,
    val groupPhotoUrl: String? = null,
    val groupMemberCount: Int = 0
)
