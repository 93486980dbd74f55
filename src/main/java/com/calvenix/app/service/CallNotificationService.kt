/*
 * Rings for an incoming call as a foreground service. The companion's startRinging packs the call
 * details into an intent, and onStartCommand then posts a full-screen call notification, opens
 * IncomingCallActivity, and loops the default ringtone with vibration. This continues until
 * stopRinging, the Decline action or a 30-second timeout reaches killSound. The companion fields
 * soundKilled and handledCallId are shared by the static entry points and the running service, so
 * once ringing is stopped for a call id, later start requests for that same id are turned away.
 * killSound releases the player and vibrator, removes the notification and stops the service, and
 * onDestroy runs it again before cancelling the coroutine scope.
 */
package com.calvenix.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.calvenix.app.R
import com.calvenix.app.ui.call.IncomingCallActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CallNotificationService : Service() {

    companion object {
        const val CHANNEL_ID = "calvenix_calls"
        const val NOTIFICATION_ID = 9001
        const val EXTRA_CALL_ID = "call_id"
        const val EXTRA_ROOM = "room"
        const val EXTRA_CALLER_ID = "caller_id"
        const val EXTRA_CALLER_NAME = "caller_name"
        const val EXTRA_CALL_TYPE = "call_type"
        const val EXTRA_SDP_OFFER = "sdp_offer"
        const val RING_TIMEOUT_MS = 30_000L
        const val ACTION_STOP_RINGING = "com.calvenix.app.STOP_RINGING"

        // Volatile flag: once true, sound NEVER starts again for same call
        @Volatile
        private var soundKilled = false
        /**
         * Id of the call that the kill flag refers to. onStartCommand sets it for each accepted
         * call, and it starts at 0, so a start with call id 0 is refused if stopRinging ran before
         * any call was handled.
         */
        private var handledCallId = 0

        /**
         * Example: after stopRinging while handledCallId is 42, a late startRinging for 42 returns
         * here without touching the service, while one for 43 goes through and onStartCommand
         * clears the flag. Because startForegroundService is used, onStartCommand must call
         * startForeground on every path, including the blocked one.
         */
        fun startRinging(context: Context, callId: Int, room: String, callerId: Int, callerName: String, callType: String, sdpOffer: String? = null) {
            // If sound was already killed for this call, do NOTHING
            if (soundKilled && callId == handledCallId) {
                android.util.Log.w("CallNotifService", "BLOCKED: sound killed for callId=$callId")
                return
            }
            val intent = Intent(context, CallNotificationService::class.java).apply {
                putExtra(EXTRA_CALL_ID, callId)
                putExtra(EXTRA_ROOM, room)
                putExtra(EXTRA_CALLER_ID, callerId)
                putExtra(EXTRA_CALLER_NAME, callerName)
                putExtra(EXTRA_CALL_TYPE, callType)
                if (sdpOffer != null) putExtra(EXTRA_SDP_OFFER, sdpOffer)
            }
            context.startForegroundService(intent)
        }

        /**
         * The flag is set before the stop intent is sent, so a startRinging for the current call
         * that arrives after this is blocked even before the service handles ACTION_STOP_RINGING,
         * which onStartCommand routes to killSound.
         */
        fun stopRinging(context: Context) {
            soundKilled = true
            android.util.Log.d("CallNotifService", "KILL SOUND: blocked for callId=$handledCallId")
            val intent = Intent(context, CallNotificationService::class.java).apply {
                action = ACTION_STOP_RINGING
            }
            context.startService(intent)
        }
    }

    private var mediaPlayer: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    /**
     * Pending auto-stop for the current call; it is replaced for each new call and cancelled by
     * killSound.
     */
    private var timeoutJob: Job? = null
    /**
     * Uses the main dispatcher so the timeout's killSound runs on the same thread as the service
     * callbacks; onDestroy cancels it.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // The channel is created before any notification is posted on it, whether through
        // startForeground or the plain notify fallback.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // KILL SOUND action
        if (intent?.action == ACTION_STOP_RINGING) {
            killSound()
            return START_NOT_STICKY
        }

        // A null intent yields 0, which is then compared with handledCallId like any real id.
        val incomingCallId = intent?.getIntExtra(EXTRA_CALL_ID, 0) ?: 0
        // If sound killed for this call, reject
        if (soundKilled && incomingCallId == handledCallId) {
            android.util.Log.w("CallNotifService", "onStartCommand BLOCKED: sound killed for callId=$incomingCallId")
            // The service was started with startForegroundService, so it still enters the
            // foreground with a bare notification before stopping, as Android requires of such
            // services.
            try {
                startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher_foreground).build())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // New call — reset kill flag
        handledCallId = incomingCallId
        soundKilled = false

        val callId = intent?.getIntExtra(EXTRA_CALL_ID, 0) ?: 0
        // Missing extras fall back to an empty room, caller id 0, the name Unknown and the audio
        // type, so an incomplete intent still rings.
        val room = intent?.getStringExtra(EXTRA_ROOM) ?: ""
        val callerId = intent?.getIntExtra(EXTRA_CALLER_ID, 0) ?: 0
        val callerName = intent?.getStringExtra(EXTRA_CALLER_NAME) ?: "Unknown"
        val callType = intent?.getStringExtra(EXTRA_CALL_TYPE) ?: "audio"
        val sdpOffer = intent?.getStringExtra(EXTRA_SDP_OFFER)

        // Build intent to launch IncomingCallActivity when user taps
        val incomingCallIntent = Intent(this, IncomingCallActivity::class.java).apply {
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_ROOM, room)
            putExtra(EXTRA_CALLER_ID, callerId)
            putExtra(EXTRA_CALLER_NAME, callerName)
            putExtra(EXTRA_CALL_TYPE, callType)
            if (sdpOffer != null) putExtra(EXTRA_SDP_OFFER, sdpOffer)
            // NEW_TASK is needed because a service has no task of its own; CLEAR_TOP clears any
            // activities above an existing IncomingCallActivity in its task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, each new call overwrites the extras of the
        // same pending intent, so the full-screen intent and the Answer action carry the latest
        // call.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, incomingCallIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val declineIntent = Intent(this, CallNotificationService::class.java).apply {
            action = ACTION_STOP_RINGING
        }
        // Decline goes straight to this service with ACTION_STOP_RINGING and reaches killSound
        // without passing through stopRinging. Request code 1 keeps it distinct from the activity
        // pending intent.
        val declinePendingIntent = PendingIntent.getService(
            this, 1, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Any type other than video, including the audio default, is labelled as a voice call.
        val callTypeLabel = if (callType == "video") "Video Call" else "Voice Call"
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Incoming $callTypeLabel")
            .setContentText("$callerName is calling you")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(pendingIntent, true)
            .setOngoing(true)
            .setAutoCancel(false)
            .addAction(R.drawable.ic_launcher_foreground, "Decline", declinePendingIntent)
            .addAction(R.drawable.ic_launcher_foreground, "Answer", pendingIntent)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()

        // This is set only when the SecurityException fallback launches the activity, so the
        // launch further down is skipped rather than repeated.
        var activityLaunched = false
        // Try foreground service, fall back to a plain notification
        try {
            // From API 34 the phoneCall foreground type is passed explicitly; a SecurityException
            // here leads to a retry without the type.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
            android.util.Log.d("CallNotifService", "startForeground(phoneCall) OK")
        } catch (e: SecurityException) {
            android.util.Log.w("CallNotifService", "phoneCall FGS failed: ${e.message}, trying without type")
            try {
                startForeground(NOTIFICATION_ID, notification)
                android.util.Log.d("CallNotifService", "startForeground(no type) OK")
            } catch (e2: Exception) {
                android.util.Log.w("CallNotifService", "startForeground failed entirely: ${e2.message}, fallback to notification")
                // If the service cannot enter the foreground at all, the same notification is
                // still posted under NOTIFICATION_ID, so killSound's cancel can remove it.
                val nm = getSystemService(NotificationManager::class.java)
                nm?.notify(NOTIFICATION_ID, notification)
            }
            // Launch the incoming call activity directly so user sees the full-screen UI
            try {
                incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(incomingCallIntent)
                activityLaunched = true
                android.util.Log.d("CallNotifService", "Launched IncomingCallActivity directly")
            } catch (ex: Exception) {
                android.util.Log.e("CallNotifService", "Failed to launch IncomingCallActivity: ${ex.message}")
            }
        } catch (e: Exception) {
            // Any other startForeground failure also falls back to a plain notification, but
            // leaves the activity launch to the block below.
            e.printStackTrace()
            val nm = getSystemService(NotificationManager::class.java)
            nm?.notify(NOTIFICATION_ID, notification)
        }

        // Launch the incoming call activity directly, unless the fallback above already did
        if (!activityLaunched) try {
            incomingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(incomingCallIntent)
            android.util.Log.d("CallNotifService", "Launched IncomingCallActivity directly")
        } catch (ex: Exception) {
            android.util.Log.e("CallNotifService", "Failed to launch IncomingCallActivity: ${ex.message}")
        }

        // Start ringtone unless the call was stopped meanwhile
        if (!soundKilled) {
            // The flag is checked again because stopRinging writes it directly on the companion.
            // If it was set after being cleared above, the notification and activity still appear,
            // but no sound or vibration starts.
            startRingtone()
            startVibration()
        }

        // Auto-timeout: stop ringing after 30 seconds
        timeoutJob?.cancel()
        // Cancelling the previous job first restarts the 30-second window for each new call. When
        // the timer fires, killSound also stops the service.
        timeoutJob = serviceScope.launch {
            delay(RING_TIMEOUT_MS)
            killSound()
        }

        return START_NOT_STICKY
    }

    private fun createNotificationChannel() {
        // Sound is null and vibration is off, so the channel itself never rings; every audible and
        // tactile alert comes from the MediaPlayer and Vibrator that killSound can stop.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Notifications for incoming voice and video calls"
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setBypassDnd(true)
            enableVibration(false) // Vibration is handled by the service itself
            setSound(null, null)
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(channel)
    }

    private fun startRingtone() {
        // Any earlier player is stopped and released first, so a second call does not leave two
        // ringtones looping.
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        var player: MediaPlayer? = null
        try {
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            player = MediaPlayer()
            // mediaPlayer is assigned only after the whole apply block succeeds. If setDataSource
            // or prepare throws, it stays null and the catch releases the local player instead.
            // prepare blocks the calling thread until the ringtone is ready.
            mediaPlayer = player.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(applicationContext, ringtoneUri)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            try { player?.release() } catch (_: Exception) {}
        }
    }

    private fun startVibration() {
        try {
            // VibratorManager is used from API 31 and VIBRATOR_SERVICE below it. The result is
            // kept so killSound can cancel the repeating pattern.
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
                vm.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }

            // ~1s ON, ~0.5s OFF. Repeats from index 0 until killSound() cancels it.
            val pattern = longArrayOf(0, 1000, 500, 1000, 500)
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * This is reached from the stop action, the timeout and onDestroy. Because stopSelf leads to
     * onDestroy, it runs again there, and the second pass finds the player and vibrator already
     * null. Setting soundKilled first keeps further starts for this call id blocked.
     */
    private fun killSound() {
        soundKilled = true
        timeoutJob?.cancel()
        try { mediaPlayer?.stop() } catch (_: Exception) {}
        try { mediaPlayer?.release() } catch (_: Exception) {}
        mediaPlayer = null
        vibrator?.cancel()
        vibrator = null
        android.util.Log.d("CallNotifService", "SOUND KILLED")
        // STOP_FOREGROUND_REMOVE removes the foreground call notification; cancel also removes the
        // fallback one posted without foreground status.
        stopForeground(STOP_FOREGROUND_REMOVE)
        getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        stopSelf()
    }

    override fun onDestroy() {
        killSound()
        // Cancelling the scope after killSound ensures no timeout coroutine outlives the service.
        serviceScope.cancel()
        super.onDestroy()
    }
}
