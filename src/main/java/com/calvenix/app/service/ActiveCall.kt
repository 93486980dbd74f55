package com.calvenix.app.service

import android.content.Intent
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object ActiveCall {

    data class Info(
        val room: String,
        val contactName: String,
        val isVideo: Boolean,
        val callId: Int?,
    )

    private val _info = MutableStateFlow<Info?>(null)
    val info = _info.asStateFlow()

    val isActive: Boolean get() = _info.value != null

    @Volatile
    private var ender: (() -> Unit)? = null

    fun begin(info: Info, ender: () -> Unit) {
        // The ender is stored before info is published, so anyone who sees an active call can
        // already end it.
        this.ender = ender
        _info.value = info
    }

    fun end() {
        val e = ender ?: return
        // The ender always runs on the main thread. This does nothing if no call began or after
        // clear(), and it does not clear any state.
        Handler(Looper.getMainLooper()).post { e() }
    }

    fun clear() {
        ender = null
        returnIntent = null
        // Info is reset last, so isActive turns false only after the ender and returnIntent are
        // gone.
        _info.value = null
    }

    /**
     * Intent used to return to the ongoing call; null when none is stored.
     */
    @Volatile
    var returnIntent: android.content.Intent? = null
}
