package com.calvenix.shared.model

import kotlinx.serialization.Serializable

// ── Invite ───────────────────────────────────────────────────────────────────

@Serializable
data class CalvenixInvite(
    val id: Int,
    val createDateTime: String = "",
    val ip: String? = null,
    val expireAfterNum: String = "",
    val expireAfterDateTime: String? = null,
    val maxUsers: Int? = null,
    val currentActivateUsers: Int = 0,
    val contactName: String? = null,
    val code: String = "",
    val sendingDateTime: String? = null,
    val sendingBy: String? = null,
    val imageQRFileUrl: String? = null,
    val status: String = "Waiting",
    val contactNameMode: String = "theirs",
    val nameMode: String = "nick",
    val nameCustom: String? = null,
    val photoMode: String = "profile",
    val avatarIndex: Int = 0,
)
