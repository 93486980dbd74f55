/*
 * Turns the server's JSON objects into the network models: contacts, invites, SecureBox items and
 * messages. Ids, plus a contact's profile ids and room, are read with throwing getters, so if one
 * is missing a JSONException leaves the parser. Optional fields become null through the
 * optNullable helpers or fall back to fixed defaults. For CalvenixMessage those defaults match the
 * data class's own.
 */
package com.calvenix.network

import org.json.JSONObject

// Readers of the server's JSON objects; keys are the models' property names.

internal fun JSONObject.optNullableString(name: String): String? =
    if (!has(name) || isNull(name)) null else optString(name)

/**
 * An absent key or a JSON null gives null, as in optNullableString. A present value is coerced by
 * optInt: "12" gives 12, while a value that is not a number gives 0, not null.
 */
internal fun JSONObject.optNullableInt(name: String): Int? =
    if (!has(name) || isNull(name)) null else optInt(name)

/**
 * Same rule for longs: absent or JSON null gives null, and anything else goes through optLong's
 * coercion, with 0 when the value cannot be read as a number.
 */
internal fun JSONObject.optNullableLong(name: String): Long? =
    if (!has(name) || isNull(name)) null else optLong(name)

/**
 * id, profileId, toProfileId and room must be present. Every other field is optional. The fields
 * read with plain optString or optBoolean only fall back when the key is absent, unlike the
 * optNullable helpers, which also treat an explicit JSON null as missing. For example, a contact
 * object without contactType parses as "private", and one without muteChat parses as false.
 */
internal fun parseCalvenixContact(o: JSONObject): CalvenixContact = CalvenixContact(
    id = o.getInt("id"),
    contactGuid = o.optNullableString("contactGuid"),
    createDateTime = o.optNullableString("createDateTime"),
    profileId = o.getInt("profileId"),
    toProfileId = o.getInt("toProfileId"),
    inviteId = o.optNullableInt("inviteId"),
    inviteCode = o.optNullableString("inviteCode"),
    isCreator = o.optBoolean("isCreator", false),
    room = o.getString("room"),
    masterKey = o.optString("masterKey", ""),
    displayName = o.optNullableString("displayName"),
    toUsername = o.optNullableString("toUsername"),
    contactPhotoUrl = o.optNullableString("contactPhotoUrl"),
    contactType = o.optString("contactType", "private"),
    statusCode = o.optString("statusCode", "N"),
    onlineVisible = o.optBoolean("onlineVisible", true),
    typingIndicator = o.optBoolean("typingIndicator", true),
    readReceipts = o.optBoolean("readReceipts", true),
    muteChat = o.optBoolean("muteChat", false),
    muteNotifications = o.optBoolean("muteNotifications", false),
    ringSoundCode = o.optString("ringSoundCode", "DEFAULT"),
    autoClearMode = o.optString("autoClearMode", "none"),
    autoClearAfter = o.optInt("autoClearAfter", 0),
    autoClearTrigger = o.optString("autoClearTrigger", "received"),
    allowAudioCall = o.optBoolean("allowAudioCall", true),
    allowVideoCall = o.optBoolean("allowVideoCall", true),
    unreadCount = o.optInt("unreadCount", 0),
    lastReadMessageId = o.optNullableLong("lastReadMessageId"),
    encryptedMasterKey = o.optNullableString("encryptedMasterKey"),
    encryptedContactData = o.optNullableString("encryptedContactData"),
    lastMessageBody = o.optNullableString("lastMessageBody"),
    lastMessageSenderId = o.optNullableInt("lastMessageSenderId"),
    lastMessageAt = o.optNullableString("lastMessageAt"),
    lastMessageType = o.optNullableString("lastMessageType"),
    lastMessageSenderName = o.optNullableString("lastMessageSenderName"),
    autoDeleteSeconds = o.optNullableInt("autoDeleteSeconds"),
    groupName = o.optNullableString("groupName"),
    groupDescription = o.optNullableString("groupDescription"),
    groupPhotoUrl = o.optNullableString("groupPhotoUrl"),
    groupMemberCount = o.optInt("groupMemberCount", 0)
)

/**
 * Only id is required, so {"id": 5} parses as an invite with status "Waiting", contactNameMode
 * "theirs", nameMode "nick", photoMode "profile", zero activated users and null maxUsers.
 */
internal fun parseCalvenixInvite(o: JSONObject): CalvenixInvite = CalvenixInvite(
    id = o.getInt("id"),
    createDateTime = o.optString("createDateTime", ""),
    ip = o.optNullableString("ip"),
    expireAfterNum = o.optString("expireAfterNum", ""),
    expireAfterDateTime = o.optNullableString("expireAfterDateTime"),
    maxUsers = o.optNullableInt("maxUsers"),
    currentActivateUsers = o.optInt("currentActivateUsers", 0),
    contactName = o.optNullableString("contactName"),
    code = o.optString("code", ""),
    sendingDateTime = o.optNullableString("sendingDateTime"),
    sendingBy = o.optNullableString("sendingBy"),
    imageQRFileUrl = o.optNullableString("imageQRFileUrl"),
    status = o.optString("status", "Waiting"),
    contactNameMode = o.optString("contactNameMode", "theirs"),
    nameMode = o.optString("nameMode", "nick"),
    nameCustom = o.optNullableString("nameCustom"),
    photoMode = o.optString("photoMode", "profile"),
    avatarIndex = o.optInt("avatarIndex", 0)
)

/**
 * encryptedData is non-nullable in the model, so an absent value becomes an empty string rather
 * than null. An absent size becomes 0.
 */
internal fun parseSecureBoxItem(o: JSONObject): CalvenixSecureBoxItem = CalvenixSecureBoxItem(
    id = o.getInt("id"),
    category = o.optNullableString("category"),
    encryptedData = o.optString("encryptedData", ""),
    createdAt = o.optNullableString("createdAt"),
    modifiedAt = o.optNullableString("modifiedAt"),
    fileId = o.optNullableString("fileId"),
    size = o.optLong("size", 0L)
)

/**
 * id is read as a required Long. isStarred is read from the key "starred", which is the one
 * exception to property-name keys. reactions maps each key to its array of ints, so {"x":[3,7]}
 * becomes mapOf("x" to listOf(3, 7)). A missing reactions object gives an empty map, but a
 * non-array value or a non-int element throws.
 */
internal fun parseCalvenixMessage(o: JSONObject): CalvenixMessage = CalvenixMessage(
    id = o.getLong("id"),
    room = o.optString("room", ""),
    senderId = o.optNullableInt("senderId"),
    senderUsername = o.optNullableString("senderUsername"),
    messageType = o.optString("messageType", "text"),
    body = o.optString("body", ""),
    replyToId = o.optNullableLong("replyToId"),
    isEdited = o.optBoolean("isEdited", false),
    isDeleted = o.optBoolean("isDeleted", false),
    createdAt = o.optString("createdAt", ""),
    userStatus = o.optString("userStatus", "visible"),
    extraData = o.optNullableString("extraData"),
    isStarred = o.optBoolean("starred", false),
    reactions = o.optJSONObject("reactions")?.let { r ->
        r.keys().asSequence().associateWith { k -> r.getJSONArray(k).let { a -> List(a.length()) { a.getInt(it) } } }
    } ?: emptyMap()
)
