/*
 * Holds one invite record decoded with kotlinx.serialization: its code, expiry, user counts,
 * sending details and display settings.
 */
package com.calvenix.network

import kotlinx.serialization.Serializable

/**
 * Only the last six keys may be missing from input, taking these defaults.
 */
@Serializable
data class CalvenixInvite(
    val id: Int,
    val createDateTime: String,
    val ip: String?,
    val expireAfterNum: String,
    val expireAfterDateTime: String?,
    val maxUsers: Int?,
    val currentActivateUsers: Int,
    val contactName: String?,
    val code: String,
    val sendingDateTime: String?,
    val sendingBy: String?,
    val imageQRFileUrl: String?,
    val status: String,
    val contactNameMode: String = "theirs",
    val nameMode: String = "nick",
    val nameCustom: String? = null,
    val photoMode: String = "profile",
    val avatarIndex: Int = 0
)
