package com.calvenix.network

/** Отпарсенный ответ на отправку сообщения. */
data class CalvenixSendMessageResponse(
    val success: Boolean,
    val message: CalvenixMessage? = null,
    val error_code: String? = null,
    val error_desc: String? = null,
)
