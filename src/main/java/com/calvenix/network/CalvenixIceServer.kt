/*
 * Holds one WebRTC ICE server entry: its URL list plus an optional username and credential.
 */
package com.calvenix.network

data class CalvenixIceServer(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
