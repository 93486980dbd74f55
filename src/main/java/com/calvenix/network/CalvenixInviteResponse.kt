package com.calvenix.network

/**
 * Invite and error fields default to null; no check ties them to success.
 */
data class CalvenixInviteResponse(
    val success: Boolean,
    val invite: CalvenixInvite? = null,
    val error_code: String? = null,
    val error_desc: String? = null
)
