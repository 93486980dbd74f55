/*
 * Runs whole call scenarios end to end. The app's real screens, connection service and call engine
 * are on one side; on the other is a Peer that exchanges call signals over its own MQTT connection
 * and runs its own WebRTC engine. Each test makes two contacts on the server and drives the app
 * through ComposeDriver or through intents replayed into the service. Waits go through Peer.pump,
 * which advances the main looper while collecting the app's signals. Results are read from the
 * screen, the signals the app sends, the shared call state and the missed-call list.
 */
package com.calvenix.app.ui.call

import android.Manifest
import android.app.KeyguardManager
import android.app.NotificationManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.work.Configuration
import androidx.work.WorkManager
import com.calvenix.app.SessionManager
import com.calvenix.app.network.WebRtcManager
import com.calvenix.app.service.CalvenixConnectionService
import com.calvenix.app.service.MissedCallStore
import com.calvenix.app.service.MqttConnectionManager
import com.calvenix.app.ui.main.ControlScreen
import com.calvenix.app.ui.main.MissedCallsScreen
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixAuthResponse
import com.calvenix.shared.model.AccountData
import com.calvenix.shared.network.AndroidMqttClient
import com.calvenix.testing.ComposeDriver
import com.calvenix.testing.makeContacts
import com.calvenix.testing.registerTestAccount
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * The call jobs between two accounts against the server stand-in and the broker. The app plays
 * one account; the other account's phone is [Peer]: its own MQTT link and WebRTC engine (the
 * app's classes), driven as its call screen would drive them. The app's call engine and ringing
 * state are process-wide, so the peer does not run a second copy of them.
 */
@RunWith(RobolectricTestRunner::class)
class CallsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val api = CalvenixApiClient()
    /**
     * A getter rather than a stored value: it reads the shared engine each time, the same one the
     * screens use.
     */
    private val vm get() = CallEngineHolder.shared
    private lateinit var me: AccountData
    private lateinit var other: CalvenixAuthResponse
    private lateinit var room: String
    private lateinit var peer: Peer
    private var activity: ComponentActivity? = null
    private var service: ServiceController<CalvenixConnectionService>? = null

    @Before
    fun twoContacts() {
        // A zero animator scale makes animations that honour it finish at once, so waits on screen
        // text are not held up by transitions.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // Grants microphone and camera to the app under test, as the call flows use both.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        me = registerTestAccount()
        // nanoTime keeps the username unique across runs against the same server.
        other = runBlocking { api.registerUser("peer${System.nanoTime()}", "pw", "ch", "normal", devicePassword = "pw").getOrThrow() }
        room = makeContacts(me.tokenuuid, me.profileid, other.tokenuuid)
        peer = Peer(other, room)
    }

    @After
    fun hangUp() {
        // The peer closes first, then the app side; the final idle runs the main-looper work these
        // steps posted, so none of it runs in the next test.
        peer.close()
        activity?.finish()
        service?.destroy()
        MqttConnectionManager.disconnect()
        SessionManager.setActiveAccount(null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    // ── The app's side ───────────────────────────────────────────────

    /** The hub, as after sign-in: it connects the realtime link and routes the call events. */
    private fun openHub(): ComposeDriver {
        // setup() takes the activity through create, start and resume before the hub content is
        // set.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent { ControlScreen() } }
        return ComposeDriver(activity!!)
    }

    /** The chat with the other account, opened from the hub's contacts as the user does. */
    private fun openChat(): ComposeDriver {
        val screen = openHub().apply { layOut = true }
        screen.waitFor("the hub lists the contact") { screen.hasText(other.username!!) }
        screen.click(other.username!!)
        screen.waitFor("the chat opens") { screen.hasText("Video call") }
        return screen
    }

    /** The connection service in the background, as the app starts it; the call rings through it. */
    private fun startConnectionService(vararg moreRooms: String) {
        // Robolectric runs no androidx.startup initializer: WorkManager is set up as the manifest's initializer does.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // The room list handed to the service starts with the contact's room, followed by any
        // extra rooms a test passes.
        CalvenixConnectionService.startAndConnect(app, me.profileid!!, me.tokenuuid!!, me.username, arrayListOf(room, *moreRooms))
        // Under Robolectric, startAndConnect only records the start intent; building the service
        // from nextStartedService replays it through onCreate and onStartCommand with start id 1.
        service = Robolectric.buildService(CalvenixConnectionService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Blocks until the service reports its first connection, while still pumping the looper
        // and the peer's signals.
        peer.pump("the service connects") { service!!.get().initialConnectionDone }
    }

    /**
     * The device's part once the app asked to ring: the service runs the ring request and the
     * system shows the notification's full-screen IncomingCallActivity.
     */
    private fun ringingActivity(): ComposeDriver {
        // Drains queued start intents until the ring request; the sequence stops at the first
        // null, so first throws if no ring request was queued.
        val ring = generateSequence { shadowOf(app).nextStartedService }
            .first { it.action == CalvenixConnectionService.ACTION_START_RINGING }
        // Later commands use start ids 2, 3 and 4, counting up as the system would.
        service!!.withIntent(ring).startCommand(0, 2)
        // The ringing notification is picked as the first one that carries a full-screen intent.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .first { it.fullScreenIntent != null }
        // Robolectric keeps the intent a PendingIntent was built from; it is launched directly, as
        // the system would on a full-screen alert.
        val intent = shadowOf(notification.fullScreenIntent).savedIntent
        // The full-screen call screen is the one shown over the lock screen.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        activity = Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup().get()
        return ComposeDriver(activity!!)
    }

    private fun ComposeDriver.waitFor(what: String, done: () -> Boolean) {
        try {
            // pump reports a timeout through check, which throws IllegalStateException; that is
            // turned into an assertion failure listing the texts on screen, or an empty list if
            // reading them fails.
            peer.pump(what, done = done)
        } catch (e: IllegalStateException) {
            throw AssertionError("$what; on screen: ${runCatching { texts() }.getOrDefault(emptyList<String>())}", e)
        }
    }

    private fun missed() = MissedCallStore.list(app, me.profileid!!).map { it.callId to it.reason }

    // ── The jobs ─────────────────────────────────────────────────────

    @Test
    fun voiceCallRingsInTheHubIsAnsweredConnectsBothSidesAndEnds() {
        val screen = openHub()
        peer.call(video = false)
        screen.waitFor("the call rings in the hub") { screen.hasText("Voice call") && screen.hasText("Accept") }
        screen.click("Accept")

        // The peer waits for the app's accept, then sends the offer and applies the answer; here
        // the app is the answering side.
        peer.offerWhenAccepted(video = false)
        screen.waitFor("both sides connect") { peer.connected && vm.uiState.value.state == CallState.ACTIVE }
        // "00:0" matches the call clock during its first ten seconds, so it shows that the timer
        // has started.
        assertTrue(screen.texts().toString(), screen.hasText("00:0") && screen.hasText("End call"))

        screen.click("End call")
        // The app's end signal carries the same call id the peer invited with.
        assertEquals(peer.callId, peer.await("end").getInt("callId"))
        assertEquals("ended", vm.uiState.value.endReason)
        // Both the live overlay and the ended banner must be gone before the hub counts as back.
        screen.waitFor("the call overlay closes") { !screen.hasText("End call") && !screen.hasText("Call ended") }
    }

    @Test
    fun videoCallFromTheChatConnectsWithVideoBothWays() {
        val cameras = app.getSystemService(CameraManager::class.java)
        // Robolectric has no cameras by default; one front-facing camera gives the video call a
        // camera to open.
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics().also {
            shadowOf(it).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        })
        val screen = openChat()
        screen.click("Video call")

        // Here the app places the call: the peer rings, accepts, answers the app's offer and
        // returns that offer's SDP.
        val offer = peer.answerCall(video = true)
        // Everything after the first m=video marker must contain a=sendrecv; with no video section
        // the substring is empty and the check fails.
        assertTrue(offer, offer.substringAfter("m=video", "").contains("a=sendrecv"))
        screen.waitFor("both sides connect") { peer.connected && vm.uiState.value.state == CallState.ACTIVE }
        // The call screen is the dialog over the chat.
        screen.waitFor("the video shows") { renderers(ShadowDialog.getLatestDialog().window!!.decorView) == 2 }
        assertNotNull(peer.remoteVideo)
        assertTrue(screen.texts().toString(), screen.hasText("Camera") && screen.hasText("Flip"))

        // The peer hangs up mid-call; the app must end the call and go back to the chat.
        peer.send("end")
        screen.waitFor("the call ends for the app") { screen.hasText("Call ended") }
        screen.waitFor("the chat shows again") { screen.hasText("Clear chat") }
    }

    @Test
    fun callerHangsUpWhileItRingsAndTheOtherSideGetsTheCancel() {
        val screen = openChat()
        screen.click("Voice call")
        // A voice call placed from the chat is invited with callType audio.
        assertEquals("audio", peer.ring().getString("callType"))
        screen.waitFor("it rings") { screen.hasText("Ringing") }

        screen.click("End call")
        // Hanging up while the call rings sends cancel with the same call id, not end.
        assertEquals(peer.callId, peer.await("cancel").getInt("callId"))
        // The peer acknowledges as a callee would, and the chat must then show again.
        peer.send("cancel_ack")
        screen.waitFor("the chat shows again") { screen.hasText("Clear chat") }
        assertEquals("cancelled", vm.uiState.value.endReason)
    }

    /**
     * Counts SurfaceViewRenderer views in a tree: one for this view if it is a renderer, plus the
     * counts of all children when it is a group; the video wait ends once the dialog holds two.
     */
    private fun renderers(view: View): Int = (if (view is SurfaceViewRenderer) 1 else 0) +
        ((view as? ViewGroup)?.let { g -> (0 until g.childCount).sumOf { renderers(g.getChildAt(it)) } } ?: 0)

    @Test
    fun callAnsweredOnTheFullScreenRingingIsEndedFromTheOngoingCallNotification() {
        startConnectionService()
        peer.call(video = false)
        val screen = ringingActivity()
        screen.waitFor("the call rings full-screen") { screen.hasText("Accept") }
        screen.click("Accept")

        peer.offerWhenAccepted(video = false)
        screen.waitFor("both sides connect") { peer.connected && vm.uiState.value.state == CallState.ACTIVE }

        // The ongoing-call card leads back to this screen, and its "End call" hangs up.
        generateSequence { shadowOf(app).nextStartedService }.forEach { service!!.withIntent(it).startCommand(0, 3) }
        // The intents drained into the service just above include those queued while accepting;
        // the card is the notification whose actions include End call.
        val card = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .first { n -> n.actions?.any { it.title.toString() == "End call" } == true }
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(card.contentIntent).savedIntent.component?.className)
        // Fires the card's End call action by delivering its saved intent to the service, as a tap
        // on the button would.
        service!!.withIntent(shadowOf(card.actions.first { it.title.toString() == "End call" }.actionIntent).savedIntent).startCommand(0, 4)

        assertEquals(peer.callId, peer.await("end").getInt("callId"))
        screen.waitFor("the call screen closes") { activity!!.isFinishing }
        // An answered call that was hung up files nothing as missed.
        assertTrue(missed().isEmpty())
    }

    @Test
    fun declineTellsTheCallerAndFilesTheCallAsDeclined() {
        startConnectionService()
        peer.call(video = false)
        val screen = ringingActivity()
        screen.waitFor("the call rings full-screen") { screen.hasText("Voice call") && screen.hasText("Decline") }
        screen.click("Decline")

        assertEquals("declined", peer.await("decline").getString("reason"))
        // Checked right after the click with no wait, so the ringing screen must already be
        // finishing.
        assertTrue(activity!!.isFinishing)
        assertEquals(listOf(peer.callId to MissedCallStore.Reason.DECLINED), missed())
    }

    @Test
    fun callerCancelsBeforeTheAnswer() {
        startConnectionService()
        peer.call(video = true)
        val screen = ringingActivity()
        screen.waitFor("the call rings full-screen") { screen.hasText("Video call") }

        // The peer sends cancel and also closes the call on the server.
        peer.cancel()
        // The app acknowledges the caller's cancel with the same call id.
        assertEquals(peer.callId, peer.await("cancel_ack").getInt("callId"))
        screen.waitFor("the ringing screen closes") { activity!!.isFinishing }
        // A call the caller dropped while it rang is filed as CANCELLED.
        assertEquals(listOf(peer.callId to MissedCallStore.Reason.CANCELLED), missed())
    }

    @Test
    fun aCancelInAnotherContactsRoomLeavesTheRingingCallRinging() {
        // A third account, with its own room shared with the app's account, so the service listens
        // to two rooms.
        val third = runBlocking { api.registerUser("third${System.nanoTime()}", "pw", "ch", "normal", devicePassword = "pw").getOrThrow() }
        val thirdRoom = makeContacts(me.tokenuuid, me.profileid, third.tokenuuid)
        startConnectionService(thirdRoom)
        peer.call(video = false)
        val screen = ringingActivity()
        screen.waitFor("the call rings full-screen") { screen.hasText("Voice call") }

        // The third contact hangs up a call of its own; its ping after it shows the cancel was handled.
        val thirdPeer = Peer(third, thirdRoom).apply { callId = peer.callId + 1 }
        // The third peer's call id is one above the ringing call's, so this cancel names a
        // different call in a different room.
        thirdPeer.send("cancel")
        thirdPeer.send("ping")
        thirdPeer.await("pong")
        thirdPeer.close()
        // Any request the cancel may have queued is run through the service before ringingActive
        // is read.
        generateSequence { shadowOf(app).nextStartedService }.forEach { service!!.withIntent(it).startCommand(0, 3) }
        assertTrue(CalvenixConnectionService.ringingActive)
    }

    @Test
    fun unansweredCallTimesOutAndIsListedAsMissed() {
        startConnectionService()
        peer.call(video = false)
        val screen = ringingActivity()
        screen.waitFor("the call rings full-screen") { screen.hasText("Voice call") }

        // The server gives up after its ring timeout (30 s by default) and tells both sides.
        peer.await("timeout", 45_000)
        // The 45 s wait above leaves headroom over the ring timeout; the ringing screen must then
        // finish by itself.
        screen.waitFor("the ringing screen closes") { activity!!.isFinishing }
        // A call that nobody answered and nobody cancelled is filed as NO_ANSWER.
        assertEquals(listOf(peer.callId to MissedCallStore.Reason.NO_ANSWER), missed())

        // A fresh activity showing the missed-calls screen, which must give the reason as No
        // answer.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply { setContent { MissedCallsScreen(onBack = {}) } }
        val list = ComposeDriver(activity!!)
        list.waitFor("the missed call is listed") { list.hasText("No answer") }
    }

    /**
     * The other account's phone: its own MQTT link (as that account) and WebRTC engine, driven
     * step by step as its call screen would drive them.
     */
    private class Peer(private val account: CalvenixAuthResponse, private val room: String) : WebRtcManager.Listener {
        /**
         * The peer's own profile id, stamped on every signal it sends and used to drop its own
         * echoes.
         */
        private val pid = account.profileid!!
        private val mqtt = AndroidMqttClient()
        private val rtc = WebRtcManager(RuntimeEnvironment.getApplication()).also { it.listener = this }
        /** The app's signals in this room, as they arrive; ICE candidates are applied on the way. */
        private val signals = LinkedBlockingQueue<Pair<String, JSONObject>>()
        /**
         * Non-ICE signals waiting for await to claim them, in arrival order.
         */
        private val received = mutableListOf<Pair<String, JSONObject>>()
        /**
         * Candidates that arrive before the remote description is set; remoteApplied hands them to
         * the engine later.
         */
        private val pendingIce = mutableListOf<IceCandidate>()
        private var remoteApplied = false
        /**
         * Set from listener callbacks and read by the test's waits; volatile makes each write
         * visible across threads.
         */
        @Volatile var connected = false
        @Volatile var remoteVideo: VideoTrack? = null
        /**
         * Zero until call picks a random id or ring copies the id from the invite.
         */
        var callId = 0

        init {
            runBlocking {
                mqtt.initialize(System.getProperty("calvenix.mqtt.host", "127.0.0.1"), Integer.getInteger("calvenix.mqtt.port", 1883))
                mqtt.connect(account.tokenuuid!!, account.tokenuuid!!, pid).getOrThrow()
                // Messages whose senderId is this peer's profile are dropped, so the peer never
                // reads back what it published itself.
                mqtt.onCallSignalReceived = { _, type, json -> if (json.optInt("senderId") != pid) signals += type to json }
                mqtt.subscribeToRoom(room)
            }
        }

        /** Hangs up before the app answered, as the caller's call screen does: cancel, and "end" to the server. */
        fun cancel() {
            send("cancel")
            // The cancel goes over MQTT to the app; the server's call record is closed separately
            // with end.
            runBlocking { CalvenixApiClient().updateCall(account.tokenuuid, callId, "end").getOrThrow() }
        }

        fun send(type: String, vararg fields: Pair<String, Any>) = runBlocking {
            // Every signal carries senderId and callId; extra fields are added afterwards, so a
            // field with either name would overwrite them.
            val json = JSONObject().put("senderId", pid).put("callId", callId)
            for ((k, v) in fields) json.put(k, v)
            mqtt.publish("call/$room/$type", json.toString().toByteArray())
        }

        /** Runs the app's main looper (its clock no faster than the real one) and takes in signals until [done]. */
        fun pump(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
                // Each turn advances the looper's clock by 10 ms and then waits up to 10 ms of
                // real time for a signal, so the clock never runs ahead of real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                val (type, json) = signals.poll(10, TimeUnit.MILLISECONDS) ?: continue
                // ICE is applied at once if the remote description is set and queued otherwise;
                // every other type waits in received for await.
                if (type != "ice") received += type to json
                else IceCandidate(json.getString("sdpMid"), json.getInt("sdpMLineIndex"), json.getString("candidate"))
                    .let { if (remoteApplied) rtc.addIceCandidate(it) else pendingIce += it }
            }
        }

        /** The app's next [type] signal. */
        fun await(type: String, timeoutMs: Long = 15_000): JSONObject {
            pump("$type from the app", timeoutMs) { received.any { it.first == type } }
            // Removes only the first match, so a second await for the same type waits for a new
            // signal, and other types stay queued.
            return received.first { it.first == type }.also { received.remove(it) }.second
        }

        private fun remoteApplied() {
            // From here on, pump applies candidates directly; those held so far are applied in
            // arrival order and the queue is emptied.
            remoteApplied = true
            pendingIce.forEach(rtc::addIceCandidate)
            pendingIce.clear()
        }

        /** Calls the app: pings until it answers as available, then invites it; returns once it rings. */
        fun call(video: Boolean) {
            // A random id from 1 to Int.MAX_VALUE - 1, because the upper bound is exclusive.
            callId = Random.nextInt(1, Int.MAX_VALUE)
            var pong: JSONObject? = null
            // Up to ten pings, each waiting 1.5 s for a pong, so about 15 s at most before giving
            // up.
            for (attempt in 1..10) {
                send("ping")
                pong = runCatching { await("pong", 1_500) }.getOrNull() ?: continue
                break
            }
            // With no pong at all, pong is null and the status check fails.
            assertEquals("available", pong?.optString("status"))
            send("invite", "callType" to if (video) "video" else "audio")
            await("ringing")
        }

        /** Once the app accepts, offers the media and applies the app's answer. */
        fun offerWhenAccepted(video: Boolean) {
            await("accept")
            // startCall creates the offer, which reaches the app through onLocalSdpCreated as an
            // offer signal.
            rtc.startCall(video)
            rtc.handleAnswer(SessionDescription(SessionDescription.Type.ANSWER, await("answer").getString("sdp")))
            // Queued ICE is applied only once the app's answer is set as the remote description.
            remoteApplied()
        }

        /** Answers the app's ping as available and rings on its invite; returns the invite. */
        fun ring(): JSONObject {
            await("ping")
            send("pong", "status" to "available")
            // The peer takes the app's call id from the invite before replying with ringing.
            return await("invite").also { callId = it.getInt("callId"); send("ringing") }
        }

        /** Rings, accepts and answers the app's offer; returns the offer. */
        fun answerCall(video: Boolean): String {
            ring()
            send("accept")
            // Accepts over MQTT to the app and records the answer on the server.
            runBlocking { CalvenixApiClient().updateCall(account.tokenuuid, callId, "answer").getOrThrow() }
            val offer = await("offer").getString("sdp")
            // acceptCall applies the app's offer and produces the answer, which goes back through
            // onLocalSdpCreated.
            rtc.acceptCall(SessionDescription(SessionDescription.Type.OFFER, offer), video)
            remoteApplied()
            return offer
        }

        fun close() {
            rtc.dispose()
            runBlocking { mqtt.disconnect() }
        }

        override fun onIceCandidateGenerated(candidate: IceCandidate) {
            // The field names match what pump parses back into an IceCandidate on the receiving
            // side.
            send("ice", "candidate" to candidate.sdp, "sdpMid" to candidate.sdpMid, "sdpMLineIndex" to candidate.sdpMLineIndex)
        }

        override fun onLocalSdpCreated(sdp: SessionDescription) {
            send(if (sdp.type == SessionDescription.Type.OFFER) "offer" else "answer", "sdp" to sdp.description)
        }

        override fun onRemoteVideoTrackReceived(track: VideoTrack) { remoteVideo = track }
        override fun onConnectionStateChanged(state: PeerConnection.IceConnectionState) {}
        override fun onCallConnected() { connected = true }
        override fun onCallDisconnected() {}
        override fun onError(message: String) = error(message)
    }
}
