/*
 * Plays in-call sound effects from res/raw through two MediaPlayer slots held by one object:
 * loopMp for a repeating sound and onceMp for one-shot sounds that can chain into a follow-up.
 * Sounds are looked up by resource name at run time, prepared asynchronously and started from the
 * prepared listener, so each call returns before playback begins. Failures are logged and
 * swallowed rather than thrown to the caller.
 */
package com.calvenix.app.service

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log

/**
 * Singleton MediaPlayer wrapper for in-call sounds.
 *
 * - loop(rawName): play `res/raw/<rawName>` on infinite repeat.
 *   Replaces the previous loop. Releases the previous MediaPlayer first.
 * - playOnce(rawName, then): play once, then play the sound named
 *   in `then` once (or just stop if `then` is null).
 * - stopLoop(): release the looping sound.
 * - stopAll(): release whatever is playing.
 *
 * Audio uses USAGE_VOICE_COMMUNICATION.
 */
object CallSoundPlayer {
    private const val TAG = "CallSoundPlayer"
    private var loopMp: MediaPlayer? = null
    private var onceMp: MediaPlayer? = null
    /**
     * Name of the sound loopMp is playing; loop uses it to skip restarting the same sound.
     */
    @Volatile private var currentLoop: String? = null

    private fun attrs() = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /** Start infinite loop of `res/raw/<resName>`. No-op if already looping same sound. */
    fun loop(context: Context, resName: String) {
        if (currentLoop == resName && loopMp != null) return
        stopLoop()
        // getIdentifier returns 0 for an unknown name. The old loop has already been stopped by
        // then, so a missing sound leaves silence.
        val id = context.resources.getIdentifier(resName, "raw", context.packageName)
        if (id == 0) {
            Log.w(TAG, "missing raw: $resName")
            return
        }
        currentLoop = resName
        CallFlowLogger.log("Sound", "loop", "▶ loop", "snd" to resName)
        var created: MediaPlayer? = null
        try {
            // created holds the new player even if the apply block throws before loopMp is
            // assigned, so the catch can release it. use closes the resource descriptor once the
            // data source is set.
            loopMp = MediaPlayer().also { created = it }.apply {
                setAudioAttributes(attrs())
                context.resources.openRawResourceFd(id).use { fd ->
                    setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                }
                isLooping = true
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
        } catch (e: Exception) {
            Log.e(TAG, "loop($resName) failed: ${e.message}")
            try { created?.release() } catch (_: Exception) {}
            // Clearing the name lets a later loop call with the same sound try again.
            currentLoop = null
        }
    }

    fun stopLoop() {
        currentLoop = null
        try {
            loopMp?.apply {
                if (isPlaying) stop()
                release()
            }
        } catch (_: Exception) {
        }
        loopMp = null
    }

    /** Play once then optionally play another sound once after completion. */
    fun playOnce(context: Context, resName: String, then: String? = null) {
        val id = context.resources.getIdentifier(resName, "raw", context.packageName)
        if (id == 0) {
            Log.w(TAG, "missing raw: $resName")
            // A missing sound skips straight to its follow-up, so playOnce(ctx, "a", "b") with no
            // raw a still plays b once.
            if (then != null) playOnce(context, then)
            return
        }
        CallFlowLogger.log("Sound", "playOnce", "▶ once",
            "snd" to resName, "then" to (then ?: "-"))
        try {
            // Only one one-shot player is kept, so starting a new one releases whatever onceMp
            // held and cuts off a sound that is still playing.
            onceMp?.release()
        } catch (_: Exception) {}
        var created: MediaPlayer? = null
        try {
            onceMp = MediaPlayer().also { created = it }.apply {
                setAudioAttributes(attrs())
                context.resources.openRawResourceFd(id).use { fd ->
                    setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                }
                // Example: playOnce(ctx, "a", "b") plays a, then this listener releases a and
                // calls playOnce(ctx, "b"), whose null then ends the chain.
                setOnCompletionListener { mp ->
                    try { mp.release() } catch (_: Exception) {}
                    if (then != null) playOnce(context, then)
                }
                setOnPreparedListener { it.start() }
                prepareAsync()
            }
        } catch (e: Exception) {
            Log.e(TAG, "playOnce($resName) failed: ${e.message}")
            try { created?.release() } catch (_: Exception) {}
            // A failed load also continues with the follow-up sound, just as a missing resource
            // does.
            if (then != null) playOnce(context, then)
        }
    }

    fun stopAll() {
        stopLoop()
        try {
            onceMp?.apply {
                if (isPlaying) stop()
                release()
            }
        } catch (_: Exception) {
        }
        onceMp = null
    }
}
