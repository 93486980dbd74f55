/*
 * Drives CallViewModel directly, with no screen, by handing it an incoming call and then either
 * feeding it events through MqttEventBus or calling endCall. Every step is followed by idling the
 * main looper, so the view model's posted work has run before uiState is read. Each outcome is
 * checked twice: in the call state and end reason, and in the MissedCallStore entries for profile
 * 7.
 */
package com.calvenix.app.ui.call

import android.os.Looper
import com.calvenix.app.service.MissedCallStore
import com.calvenix.app.service.MqttEvent
import com.calvenix.app.service.MqttEventBus
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallViewModelTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs every task queued on Robolectric's main looper; the assertions read state only after
     * this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Empties profile 7's missed-call list before each test, so each list comparison sees only the
     * entry that test files.
     */
    @Before
    fun noMissedCalls() = MissedCallStore.clearAll(app, 7)

    @Test
    fun callerCancelEndsTheRingingCallAndFilesItAsMissed() {
        val vm = CallViewModel()
        vm.receiveIncoming(app, "room-c", 41, "Alice", false, "tok", 7)
        idle()
        assertEquals(CallState.INCOMING_RINGING, vm.uiState.value.state)

        // A cancel for another room, and this profile's own echo, are not for this call.
        MqttEventBus.tryEmit(MqttEvent.CallCancel("room-x", 3, 41))
        // Sender 7 is the same profile id the call was received for, so it counts as this
        // profile's own echo.
        MqttEventBus.tryEmit(MqttEvent.CallCancel("room-c", 7, 41))
        idle()
        assertEquals(CallState.INCOMING_RINGING, vm.uiState.value.state)

        MqttEventBus.tryEmit(MqttEvent.CallCancel("room-c", 3, 41))
        idle()
        assertEquals(CallState.ENDED, vm.uiState.value.state)
        assertEquals("cancelled", vm.uiState.value.endReason)
        assertEquals(listOf(41 to MissedCallStore.Reason.CANCELLED),
            MissedCallStore.list(app, 7).map { it.callId to it.reason })
    }

    @Test
    fun declineEndsTheRingingCallAndFilesItAsDeclined() {
        val vm = CallViewModel()
        vm.receiveIncoming(app, "room-d", 42, "Bob", true, "tok", 7)
        idle()
        vm.endCall()
        idle()
        assertEquals(CallState.ENDED, vm.uiState.value.state)
        assertEquals("declined", vm.uiState.value.endReason)
        assertEquals(listOf(Triple(42, MissedCallStore.Reason.DECLINED, true)),
            MissedCallStore.list(app, 7).map { Triple(it.callId, it.reason, it.video) })
    }
}
