/*
 * Wraps an invite call's result: success flag, optional invite, optional error code and text.
 */
package com.calvenix.network

import kotlinx.serialization.Serializable

@Serializable
data class CalvenixInviteResponse(
    val success: Boolean,
    val invite: CalvenixInvite? = null,
    val error_code: String? = null,
    val error_desc: String? = null
)
