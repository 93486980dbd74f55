package com.calvenix.app.service

import android.content.Context
import com.calvenix.app.ui.locales.CalvenixLocaleManager

/**
 * Title and body of a new-message notification or in-app banner, by the preview setting:
 * "full" shows the sender and a preview, "none" (also forced while the app is locked) neither.
 */
object NotificationContent {
    data class Display(val title: String, val body: String)

    fun build(
        context: Context,
        previewMode: String,
        appName: String,
        senderName: String,
        messageType: String?,
        text: String?
    ): Display {
        val newMessage = CalvenixLocaleManager.getZString(context, "NOTIF_NEW_MSG_SHORT", "New message")
        return when (previewMode) {
            "none" -> Display(appName.replaceFirstChar { it.uppercase() }, newMessage)
            else -> Display(senderName, text?.takeIf { it.isNotBlank() } ?: typeLabel(context, messageType) ?: newMessage)
        }
    }

    // The same labels as the MQTT message preview; text messages arrive encrypted, so they have none.
    private fun typeLabel(context: Context, messageType: String?): String? = when (messageType?.lowercase()) {
        "image", "photo" -> "📷 " + CalvenixLocaleManager.getZString(context, "[CL_MSG_PHOTO]", "Photo")
        "video" -> "🎥 " + CalvenixLocaleManager.getZString(context, "[CL_MSG_VIDEO]", "Video")
        "audio", "voice" -> "🎤 " + CalvenixLocaleManager.getZString(context, "[CL_MSG_AUDIO]", "Audio")
        "file", "document" -> "📎 " + CalvenixLocaleManager.getZString(context, "[CL_MSG_FILE]", "File")
        "location" -> "📍 " + CalvenixLocaleManager.getZString(context, "[CL_MSG_LOCATION]", "Location")
        else -> null
    }
}
