package com.calvenix.app.ui.main

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * The chat's voice-note recorder: AAC in an MP4 container (the "audio/mp4" that [sendVoiceMessage]
 * declares) into a cache file. [stop] gives the file and its length in milliseconds, the form
 * sendVoiceMessage takes; the file is deleted there once sent.
 */
internal class VoiceNoteRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L

    /** False when the microphone can't be opened (no permission, or in use elsewhere). */
    fun start(): Boolean = try {
        val f = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        file = f
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        recorder = r
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setOutputFile(f.absolutePath)
        r.prepare()
        r.start()
        startedAt = System.currentTimeMillis()
        true
    } catch (e: Exception) {
        cancel()
        false
    }

    /** The recording and its duration in ms, or null when nothing usable was recorded. */
    fun stop(): Pair<File, Int>? {
        val r = recorder ?: return null
        val f = file
        recorder = null
        file = null
        val duration = (System.currentTimeMillis() - startedAt).toInt()
        return try {
            r.stop()
            r.release()
            if (f != null && f.length() > 0) f to duration else null
        } catch (e: Exception) {
            r.release()
            f?.delete()
            null
        }
    }

    /** Drops the recording in progress, if any. */
    fun cancel() {
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        file?.delete()
        file = null
    }
}
