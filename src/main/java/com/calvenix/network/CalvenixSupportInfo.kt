package com.calvenix.network

/**
 * Информация о поддержке текущего аккаунта.
 */
data class CalvenixSupportInfo(
    val configured: Boolean = false,
    val inviteCode: String? = null,
    val profileId: Int? = null,
    val displayName: String? = null,
    val email: String? = null,
)
