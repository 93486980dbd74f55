/*
 * Holds an invite result as a success flag, an optional invite, and an error code and description.
 */
package com.calvenix.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode, and a missing success reads as false.
 */
@Serializable
data class CalvenixInviteResponse(
    val success: Boolean = false,
    val invite: CalvenixInvite? = null,
    @SerialName("error_code")
    val errorCode: String? = null,
    @SerialName("error_desc")
    val errorDesc: String? = null,
)
