/*
 * Lists the lifecycle states that a broker connection can report.
 */
package com.calvenix.shared.network

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
