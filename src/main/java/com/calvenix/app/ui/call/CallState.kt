package com.calvenix.app.ui.call

/** Stati del ciclo di vita di una chiamata 1:1. */
enum class CallState {
    IDLE,
    CHECKING,
    INVITING,
    RINGING_REMOTE,
    CANCELLING,
    INCOMING_RINGING,
    WAITING_OFFER,
    CONNECTING,
    ACTIVE,
    ENDED,
}
