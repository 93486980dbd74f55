package com.calvenix.shared.model

import kotlinx.serialization.Serializable

/**
 * Account data record; the last three fields are optional.
 */
@Serializable
data class AccountData(
    val username: String,
    val passwordHash: String,
    val cryptoPhrase: String,
    val tokenuuid: String? = null,
    val profileid: Int? = null,
    val panicPasswordHash: String? = null,
)
