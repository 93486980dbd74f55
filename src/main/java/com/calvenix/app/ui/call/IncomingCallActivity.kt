/*
 * Runs an incoming call from ringing to the active call inside one activity. onCreate reads the
 * call details from intent extras and shows the window over the lock screen. It then starts two
 * coroutines that close the screen as a missed call, one on a matching cancel, timeout or end
 * event and one after 60 seconds; both stop acting once callAccepted is set. The Compose content
 * switches on an accepted state: before accept it shows IncomingCallScreen, after accept it shows
 * CallScreen and stores a return intent with auto_accept set, so relaunching goes straight back to
 * the call. The companion flag tracks whether an instance is between onResume and onPause.
 */
package com.calvenix.app.ui.call

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import com.calvenix.app.service.ActiveCall
import com.calvenix.app.service.CallFlowLogger
import com.calvenix.app.service.MissedCallStore
import com.calvenix.app.service.MqttEvent
import com.calvenix.app.service.MqttEventBus
import com.calvenix.app.service.CalvenixConnectionService
import com.calvenix.network.CalvenixApiClient
import com.calvenix.shared.call.AndroidCallSignalingManager
import com.calvenix.shared.network.AndroidMqttClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import com.calvenix.app.ui.theme.DarkBlue
import com.calvenix.app.ui.theme.DarkCyan

/**
 * Full-screen incoming call UI:
 *   - Shown over the lock screen while the call rings.
 *   - Decline records the call as declined, notifies the caller and closes.
 *   - Accept runs the full call hosted right in this activity.
 */
class IncomingCallActivity : ComponentActivity() {
    private val tag = "IncomingUI"

    /**
     * Gate for both auto-dismiss coroutines: once true, cancel, timeout or end events and the
     * 60-second timer no longer record a missed call or close the screen.
     */
    @Volatile private var callAccepted = false
    /**
     * These copies of the extras let the coroutine lambdas record the missed call with the same
     * call, room, caller, profile and media type as the rest of onCreate.
     */
    private var myCallId = 0
    private var myRoom = ""
    private var logCallerId = 0
    private var logProfileId = 0
    private var logVideo = false

    companion object {
        /**
         * Shared by all instances through the companion object, so it can be read without an
         * activity reference; it is set true in onResume and false in onPause.
         */
        @Volatile
        var isVisible = false
    }

    override fun onResume() {
        super.onResume()
        isVisible = true
        CallFlowLogger.log(tag, "onResume", "🖥️ SCREEN VISIBLE: full-screen IncomingCallActivity")
        com.calvenix.app.security.ScreenSecurity.apply(this)
    }

    override fun onPause() {
        super.onPause()
        isVisible = false
        CallFlowLogger.log(tag, "onPause", "🖥️ SCREEN HIDDEN: full-screen IncomingCallActivity")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show over the lock screen and turn the display on, plus an explicit
        // keyguard dismiss request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            km.requestDismissKeyguard(this, null)
        } else {
            // Before O_MR1 the window flags do the same job, and only this branch also keeps the
            // screen on.
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            )
        }

        // Missing extras fall back to call id 0, an empty room, "Unknown", "audio" and an empty
        // offer; CallScreen later gets null for an empty offer.
        val callId      = intent.getIntExtra("call_id", 0)
        val room        = intent.getStringExtra("room") ?: ""
        val callerId    = intent.getIntExtra("caller_id", 0)
        val callerName  = intent.getStringExtra("caller_name") ?: "Unknown"
        val callType    = intent.getStringExtra("call_type") ?: "audio"
        val sdpOffer    = intent.getStringExtra("sdp_offer") ?: ""

        CallFlowLogger.log(tag, "onCreate", "Full-screen incoming activity CREATED",
            "callId" to callId, "caller" to callerName, "type" to callType,
            "hasOffer" to (sdpOffer.isNotEmpty()).toString())

        val autoAccept = intent.getBooleanExtra("auto_accept", false)

        // A call id of 0 skips markAnswered even when auto_accept is set.
        if (autoAccept && callId > 0) {
            // Already accepted: mark the call as answered.
            CalvenixConnectionService.markAnswered(callId)
        }
        myRoom = room
        myCallId = callId
        // A relaunch through the return intent has auto_accept true, so the dismiss coroutines
        // ignore every event from the start.
        callAccepted = autoAccept
        logCallerId = callerId
        logVideo = callType == "video"
        // The profile this call was rung for: the intent extra, else the last-logged-in profile.
        val incomingProfileId = intent.getIntExtra("callee_profile_id", 0).takeIf { it > 0 }
        // takeIf turns 0 or a negative extra into null, so the last logged-in profile is used.
        logProfileId = incomingProfileId ?: com.calvenix.crypto.SecureStorageManager(this).getLastLoggedInProfileId()

        // Self-dismiss when the caller ends, cancels or times out before we accept.
        lifecycleScope.launch {
            MqttEventBus.events.collect { ev ->
                if (callAccepted) return@collect
                // A CallEnded before accept is recorded as "cancelled" and a timeout as
                // "no_answer"; all other events are skipped.
                val (evRoom, evCallId, reason) = when (ev) {
                    is MqttEvent.CallCancel -> Triple(ev.room, ev.callId, "cancelled")
                    is MqttEvent.CallTimeout -> Triple(ev.room, ev.callId, "no_answer")
                    is MqttEvent.CallEnded -> Triple(ev.room, ev.callId, "cancelled")
                    else -> return@collect
                }
                // The room must match, and the call id must also match unless ours is 0. For
                // example, with myCallId 0 and room "r", an event for room "r" with call id 17
                // still dismisses.
                if (evRoom == myRoom && (myCallId == 0 || evCallId == myCallId)) {
                    MissedCallStore.record(this@IncomingCallActivity, logProfileId, myCallId, myRoom, logCallerId, reason, logVideo)
                    CallFlowLogger.log(tag, "autoDismiss", "caller ended/cancelled before accept → missed ($reason)", "callId" to myCallId)
                    CalvenixConnectionService.stopRinging(this@IncomingCallActivity)
                    finishAndRemoveTask()
                }
            }
        }

        // Defensive auto-dismiss: if the call is neither accepted nor cancelled, stop ringing at 60s.
        lifecycleScope.launch {
            // The delay belongs to lifecycleScope, so it ends with the activity. The isFinishing
            // check stops a second missed-call record when another path is already closing the
            // screen.
            delay(60_000L)
            if (!callAccepted && !isFinishing) {
                MissedCallStore.record(this@IncomingCallActivity, logProfileId, myCallId, myRoom, logCallerId, "no_answer", logVideo)
                CallFlowLogger.log(tag, "ringTimeout", "no accept + no cancel within 60s — missed (no_answer)", "callId" to myCallId)
                CalvenixConnectionService.stopRinging(this@IncomingCallActivity)
                finishAndRemoveTask()
            }
        }

        // Credentials for the actual call.
        val secureStorage = com.calvenix.crypto.SecureStorageManager(this)
        // This uses the same profile choice as logProfileId; a profile id of 0 or below gives an
        // empty token.
        val myProfileId   = incomingProfileId ?: secureStorage.getLastLoggedInProfileId()
        val myToken = if (myProfileId > 0) {
            secureStorage.getAccountByProfileId(myProfileId)?.tokenuuid ?: ""
        } else ""

        CallFlowLogger.log(tag, "onCreate", "creds loaded", "profileId" to myProfileId,
            "hasToken" to myToken.isNotEmpty().toString(), "autoAccept" to autoAccept.toString())

        setContent {
            // The Compose state starts from autoAccept. onAccept must set both this state, which
            // swaps the UI, and callAccepted, which stops the coroutines.
            var accepted by remember { mutableStateOf(autoAccept) }

            if (!accepted) {
                // Decline records the call, stops ringing, wipes signaling data and starts the
                // background publish before finishing; the publish thread is not tied to the
                // activity.
                IncomingCallScreen(
                    callerName = callerName,
                    callType   = callType,
                    onAccept = {
                        CallFlowLogger.log(tag, "onAccept", "👆 ACCEPT → hosting call in this activity", "callId" to callId)
                        callAccepted = true
                        CalvenixConnectionService.markAnswered(callId)
                        CalvenixConnectionService.stopRinging(this@IncomingCallActivity)
                        accepted = true
                    },
                    onDecline  = {
                        CallFlowLogger.log(tag, "onDecline", "👆 DECLINE tapped", "callId" to callId)
                        MissedCallStore.record(this@IncomingCallActivity, myProfileId, callId, room, callerId, "declined", callType == "video")
                        CalvenixConnectionService.stopRinging(this@IncomingCallActivity)
                        AndroidCallSignalingManager.shared.wipeCallData()
                        publishDecline(callId, room, myProfileId)
                        finishAndRemoveTask()
                    },
                )
            } else {
                // Accepted: host the active call screen here and register an intent
                // that brings this activity back.
                LaunchedEffect(Unit) {
                    // This runs once on entering the accepted branch, so ringing also stops when
                    // the activity opens already accepted.
                    CalvenixConnectionService.stopRinging(this@IncomingCallActivity)
                    // The return intent carries no sdp_offer, so a relaunch from it passes a null
                    // offer to CallScreen. NEW_TASK with REORDER_TO_FRONT brings an existing
                    // instance forward.
                    val back = Intent(this@IncomingCallActivity, IncomingCallActivity::class.java).apply {
                        putExtra("call_id", callId)
                        putExtra("room", room)
                        putExtra("caller_id", callerId)
                        putExtra("caller_name", callerName)
                        putExtra("call_type", callType)
                        putExtra("auto_accept", true)
                        putExtra("callee_profile_id", myProfileId)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    }
                    // The intent is stored in ActiveCall so code outside this activity can bring
                    // the call screen back.
                    ActiveCall.returnIntent = back
                    CallFlowLogger.log(tag, "active", "Active CallScreen hosted in IncomingCallActivity",
                        "callId" to callId, "hasToken" to myToken.isNotEmpty().toString())
                }

                // The avatar initial is the uppercased first character, so "alice" gives "A" and
                // an empty name gives "?".
                val initial = callerName.firstOrNull()?.toString()?.uppercase() ?: "?"
                val colors  = listOf(DarkCyan, DarkBlue)

                CallScreen(
                    roomName         = room,
                    callerName       = callerName,
                    callerInitial    = initial,
                    callerGradient   = colors,
                    isVideoCall      = callType == "video",
                    isIncoming       = true,
                    callId           = callId,
                    sdpOffer         = sdpOffer.ifEmpty { null },
                    token            = myToken,
                    activeProfileId  = myProfileId,
                    onNavigateBack   = { finishAndRemoveTask() },
                )
            }
        }
    }

    /**
     * Nothing is sent for a non-positive call id or an empty room. runBlocking blocks only the new
     * thread, not the main thread.
     */
    private fun publishDecline(callId: Int, room: String, calleeProfileId: Int) {
        if (callId <= 0 || room.isEmpty()) return
        Thread {
            try {
                runBlocking {
                    val payload = JSONObject().apply {
                        put("senderId", calleeProfileId)
                        put("callId", callId)
                        put("reason", "declined")
                    }
                    AndroidMqttClient.shared.publish(
                        topic   = "call/$room/decline",
                        payload = payload.toString().toByteArray(Charsets.UTF_8),
                    )
                    // The API update runs only after the publish returns. Any exception in either
                    // step is swallowed, so a failed publish also skips the "reject" update.
                    CalvenixApiClient().updateCall(null, callId, "reject")
                }
            } catch (_: Exception) {}
        }.start()
    }
}
