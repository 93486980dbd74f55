/*
 * Holds the JSON answer of the register, login, token check and password change calls, decoded by
 * kotlinx.serialization with the property names as keys.
 */
package com.calvenix.network

import kotlinx.serialization.Serializable

/**
 * Missing fields fall back to null, and each protector flag falls back to true.
 */
@Serializable
data class CalvenixAuthResponse(
    val success: Boolean,
    val tokenuuid: String? = null,
    val profileid: Int? = null,
    val cryptophrase_half_hash: String? = null,
    val error_code: String? = null,
    val error_desc: String? = null,
    val username: String? = null,
    val invite_default_name_mode: String? = null,
    val invite_default_name_custom: String? = null,
    val invite_default_photo_mode: String? = null,
    val invite_default_avatar_index: Int? = null,
    val protector_clear_meta_data_photos: Boolean = true,
    val protector_clear_meta_data_documents: Boolean = true,
    val protector_deactivate_url: Boolean = true,
    val protector_screen_capture_protection: Boolean = true,
    val profile_photo_url: String? = null
)
