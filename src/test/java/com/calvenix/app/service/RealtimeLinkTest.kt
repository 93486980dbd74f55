/*
 * Tests the MQTT realtime link against a live test server and broker. It covers connecting through
 * MqttConnectionManager or through CalvenixConnectionService, receiving a room message on
 * MqttEventBus, and scheduling reconnect work when the network returns after the link drops. Each
 * test registers new accounts, and room makes them contacts so every room is new. The message
 * tests subscribe to the event bus before sending, so the collector is already listening when the
 * message arrives. The reconnect test takes over the link's MQTT session with a second client that
 * uses the same identifier, then replays network callbacks to the service. WorkManager and the
 * shared MQTT client persist across tests, so setup prunes work and disconnects.
 */
package com.calvenix.app.service

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.calvenix.network.CalvenixApiClient
import com.calvenix.network.CalvenixAuthResponse
import com.calvenix.shared.network.AndroidMqttClient
import com.calvenix.shared.network.ConnectionState
import com.calvenix.testing.makeContacts
import com.hivemq.client.mqtt.mqtt5.Mqtt5AsyncClient
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The realtime link against the server stand-in and the local broker (pom.xml's settings). */
@RunWith(RobolectricTestRunner::class)
class RealtimeLinkTest {

    private val app = RuntimeEnvironment.getApplication()
    private val api = CalvenixApiClient()
    private val mqtt = AndroidMqttClient.shared
    /**
     * Held so teardown can destroy the service a test started; it stays null when no test started
     * one.
     */
    private var service: ServiceController<CalvenixConnectionService>? = null

    @Before
    fun freshLink() {
        // Robolectric runs no androidx.startup initializer, so WorkManager is set up here as the
        // manifest's initializer does; its instance then stays for the process.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // Removes finished work records left by earlier tests.
        WorkManager.getInstance(app).pruneWork()
        MqttConnectionManager.disconnect()
    }

    @After
    fun closeLink() {
        // Destroys a started service before the link is dropped.
        service?.destroy()
        MqttConnectionManager.disconnect()
    }

    private fun account(): CalvenixAuthResponse = runBlocking {
        // nanoTime gives each call a new username; devicePassword and source are sent as well.
        api.registerUser("rt${System.nanoTime()}", "pw", "ch", "normal", devicePassword = "pw", source = "Mobile").getOrThrow()
    }

    /** Two accounts made contacts through an invite: the room they share and the other side's token. */
    private fun room(me: CalvenixAuthResponse): Pair<String, String> = runBlocking {
        val other = account()
        val room = makeContacts(me.tokenuuid, me.profileid, other.tokenuuid)
        // The second account exists only to send messages; its token is returned so tests can send
        // as that account.
        room to other.tokenuuid!!
    }

    /** Starts waiting for the room's next chat message on the bus before anything is sent. */
    private fun nextChatMessage(room: String): Deferred<MqttEvent.ChatMessage> = runBlocking {
        val listening = CompletableDeferred<Unit>()
        @Suppress("OPT_IN_USAGE")
        val event = GlobalScope.async(Dispatchers.IO) {
            // The timeout makes await fail after 15 seconds instead of hanging.
            withTimeout(15_000) {
                // onSubscription completes listening only once the collector is attached to the
                // bus.
                MqttEventBus.events.onSubscription { listening.complete(Unit) }
                    .first { it is MqttEvent.ChatMessage && it.room == room } as MqttEvent.ChatMessage
            }
        }
        // Returning only after the subscription means a message sent afterwards is seen.
        // GlobalScope on the IO dispatcher keeps the collector running after runBlocking hands
        // back the Deferred.
        listening.await()
        event
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // check throws an IllegalStateException with the description once 15 seconds have
            // passed.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each round runs all main-looper tasks that are due.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Starts the service the way the app does: startAndConnect's intent, run by Robolectric. */
    private fun startService(me: CalvenixAuthResponse, rooms: List<String>): CalvenixConnectionService {
        // startAndConnect only asks the context to start the service; the shadow records that
        // intent.
        CalvenixConnectionService.startAndConnect(app, me.profileid!!, me.tokenuuid!!, "me", ArrayList(rooms))
        val intent = shadowOf(app).nextStartedService
        // The recorded intent must carry ACTION_CONNECT.
        assertEquals(CalvenixConnectionService.ACTION_CONNECT, intent.action)
        // buildService delivers the recorded intent through onCreate and onStartCommand.
        service = Robolectric.buildService(CalvenixConnectionService::class.java, intent).create().startCommand(0, 1)
        val running = service!!.get()
        // Polls the service's initialConnectionDone flag while idling the main looper.
        waitFor("the first connect") { running.initialConnectionDone }
        return running
    }

    @Test
    fun roomMessageSentThroughTheServerReachesTheBus() = runBlocking {
        val me = account()
        val (room, otherToken) = room(me)
        // The room is passed at connect time, so its subscription is made along with the
        // connection.
        val result = MqttConnectionManager.ensureConnected(
            username = "me", token = me.tokenuuid!!, profileId = me.profileid!!, rooms = listOf(room))
        assertTrue(result.isSuccess)
        assertEquals(ConnectionState.CONNECTED, MqttConnectionManager.connectionState.value)

        // Listening starts before the send, so the message cannot arrive first.
        val event = nextChatMessage(room)
        api.sendMessage(otherToken, room, "hello over the broker").getOrThrow()

        val payload = event.await().payload
        assertEquals("hello over the broker", payload.getString("body"))
        // The payload carries the body as sent and a text message type.
        assertEquals("text", payload.getString("messageType"))
    }

    @Test
    fun connectActionConnectsAndSubscribesTheRooms() {
        val me = account()
        val (room, otherToken) = room(me)
        startService(me, listOf(room))
        // The service's state is checked on the shared AndroidMqttClient.
        assertEquals(ConnectionState.CONNECTED, mqtt.connectionState.value)

        val event = nextChatMessage(room)
        runBlocking { api.sendMessage(otherToken, room, "to the service").getOrThrow() }
        assertEquals("to the service", runBlocking { event.await() }.payload.getString("body"))
    }

    @Test
    fun droppedConnectionSchedulesTheReconnectWork() {
        val me = account()
        startService(me, emptyList())
        val work = WorkManager.getInstance(app)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Capabilities with only VALIDATED, delivered after onLost, signal that the network is
        // back.
        val validated = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // The service sees the network go and come back as two changes.
        fun networkComesBack() {
            shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
            // Each callback is followed by an idle, so the service handles it on the main looper
            // before the next one.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, validated) }
            shadowOf(Looper.getMainLooper()).idle()
        }

        // While the link is up, the network coming back schedules nothing.
        networkComesBack()
        // While connected, the network change leaves the unique reconnect work empty.
        assertTrue(work.getWorkInfosForUniqueWork(MqttReconnectWorker.WORK_NAME).get().isEmpty())

        // The broker drops the link when another client takes over its session.
        val linked = AndroidMqttClient::class.java.getDeclaredField("client")
            .apply { isAccessible = true }.get(mqtt) as Mqtt5AsyncClient
        // The app client's identifier, host and port are read by reflection from its private
        // client field; the second client copies them to reach the same session on the same
        // broker.
        val intruder = com.hivemq.client.mqtt.MqttClient.builder().useMqttVersion5()
            .identifier(linked.config.clientIdentifier.get().toString())
            .serverHost(linked.config.serverHost).serverPort(linked.config.serverPort).buildBlocking()
        try {
            intruder.connect()
            // Waits until the shared client no longer reports CONNECTED.
            waitFor("the dropped link") { mqtt.connectionState.value != ConnectionState.CONNECTED }
            networkComesBack()
            // Once the link has dropped, the network returning must enqueue the unique reconnect
            // work.
            assertTrue(work.getWorkInfosForUniqueWork(MqttReconnectWorker.WORK_NAME).get().isNotEmpty())
        } finally {
            // runCatching ignores a failed disconnect, so it cannot hide the test's own result.
            runCatching { intruder.disconnect() }
        }
    }
}
