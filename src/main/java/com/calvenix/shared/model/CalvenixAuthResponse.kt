/*
 * Models a JSON response object for kotlinx.serialization, mapping its snake_case keys to
 * camelCase properties through SerialName.
 */
package com.calvenix.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts objects with absent keys: a missing success
 * reads as false, and every other missing field reads as null.
 */
@Serializable
data class CalvenixAuthResponse(
    val success: Boolean = false,
    val tokenuuid: String? = null,
    val profileid: Int? = null,
    @SerialName("cryptophrase_half_hash") val cryptophraseHalfHash: String? = null,
    @SerialName("error_code") val errorCode: String? = null,
    @SerialName("error_desc") val errorDesc: String? = null,
    val username: String? = null,
    @SerialName("invite_default_name_mode") val inviteDefaultNameMode: String? = null,
    @SerialName("invite_default_name_custom") val inviteDefaultNameCustom: String? = null,
    @SerialName("invite_default_photo_mode") val inviteDefaultPhotoMode: String? = null,
    @SerialName("invite_default_avatar_index") val inviteDefaultAvatarIndex: Int? = null
)
