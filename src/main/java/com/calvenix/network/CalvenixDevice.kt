/*
 * Describes one device by id, type and whether it is current, with optional OS, country and date
 * details.
 */
package com.calvenix.network

/**
 * lastActive and expiryDate are kept as plain strings, and nothing here parses them.
 */
data class CalvenixDevice(
    val deviceId: String,
    val isCurrent: Boolean,
    val deviceType: String,
    val os: String? = null,
    val osVersion: String? = null,
    val countryIso: String? = null,
    val lastActive: String? = null,
    val expiryDate: String? = null,
)
