/*
 * Describes one contact as a serializable data class whose fields, except id, all have defaults.
 */
package com.calvenix.shared.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires id, while any other missing property takes its default value instead of
 * failing.
 */
@Serializable
data class CalvenixContact(
    val id: Int,
    val room: String = "",
    val toProfileId: Int? = null,
    val isCreator: Boolean = false,
    val displayName: String? = null,
    val contactPhotoUrl: String? = null,
    val contactType: String = "direct",
    val statusCode: String = "A",
    val toUsername: String? = null,
    val unreadCount: Int = 0,
    val isDeleted: Boolean = false,
    val encryptedContactData: String? = null,
    val encryptedMasterKey: String? = null
)
