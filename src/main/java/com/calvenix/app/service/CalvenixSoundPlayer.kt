package com.calvenix.app.service

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import com.calvenix.app.SessionManager
import com.calvenix.crypto.SecureStorageManager

/**
 * Suoni dell'app: beep di invio messaggio e suoni scelti dall'utente (res/raw/<id>).
 * La scelta e' salvata per profilo; la suoneria del canale "nuovo messaggio" ha uno specchio globale.
 */
object CalvenixSoundPlayer {

    const val NO_SOUND = "none"

    // Chiavi (per profilo) delle scelte dell'utente
    const val SEND = "sound_send"
    const val INCOMING = "sound_incoming"
    const val VOICE = "sound_voice"
    const val VIDEO = "sound_video"

    // Default
    const val DEF_SEND = "snd_31sendmessage"
    const val DEF_INCOMING = "snd_05msgreceive"
    const val DEF_VOICE = "snd_03phoneringtone1"
    const val DEF_VIDEO = "snd_04ringtone4"

    /** Specchio globale (non per profilo) della suoneria selezionata per il canale notifiche. */
    const val INCOMING_ACTIVE = "sound_incoming_active"

    fun incomingChannelSound(context: Context): String = try {
        // This mirror is global and not per profile, so it reads the same value whichever account
        // is active. A missing or failed read falls back to DEF_INCOMING.
        SecureStorageManager(context).sharedPreferences.getString(INCOMING_ACTIVE, DEF_INCOMING) ?: DEF_INCOMING
    } catch (e: Exception) {
        Log.e("CALVENIX_SND", "read incoming mirror failed", e)
        DEF_INCOMING
    }

    /** Aggiorna il suono del canale "nuovo messaggio". */
    fun setIncomingChannelSound(context: Context, res: String) {
        try {
            // apply() writes asynchronously, so a read right after this returns the new value from
            // memory.
            SecureStorageManager(context).sharedPreferences.edit().putString(INCOMING_ACTIVE, res).apply()
        } catch (e: Exception) {
            Log.e("CALVENIX_SND", "write incoming mirror failed", e)
        }
    }

    fun selected(context: Context, key: String, def: String): String {
        // With no active account the key ends in "_-1", so choices made while logged out share one
        // slot; for example, profile 7 with key "sound_send" reads "sound_send_7".
        val userId = SessionManager.activeAccount?.profileid ?: -1
        return try {
            SecureStorageManager(context).sharedPreferences
                .getString("${key}_$userId", def) ?: def
        } catch (e: Exception) {
            Log.e("CALVENIX_SND", "read pref $key failed", e)
            def
        }
    }

    /** Riproduce il suono raw per [key] col preferito (o [def]); niente se "none" o assente. Best-effort. */
    fun play(context: Context, key: String, def: String) {
        val res = selected(context, key, def)
        // Both "none" and a blank value mean silence, and no player is created.
        if (res == NO_SOUND || res.isBlank()) return
        // getIdentifier returns 0 for a name with no res/raw entry.
        val resId = context.resources.getIdentifier(res, "raw", context.packageName)
        if (resId == 0) {
            Log.w("CALVENIX_SND", "sound not found: $res")
            return
        }
        var player: MediaPlayer? = null
        try {
            player = MediaPlayer()
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            // The descriptor may be closed once setDataSource returns, so use{} closes it before
            // playback.
            context.resources.openRawResourceFd(resId).use { afd ->
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            }
            player.setOnPreparedListener { it.start() }
            player.setOnCompletionListener { it.release() }
            // Returning true stops the completion listener from also firing, so release() is not
            // called twice.
            player.setOnErrorListener { mp, _, _ -> mp.release(); true }
            // A new player is created on each call and runs without blocking. It frees itself
            // through the listeners above.
            player.prepareAsync()
        } catch (e: Exception) {
            Log.e("CALVENIX_SND", "play failed for $res", e)
            try { player?.release() } catch (_: Exception) {}
        }
    }

    /** Suona il beep di invio messaggio. */
    fun playSend(context: Context) = play(context, SEND, DEF_SEND)
}
