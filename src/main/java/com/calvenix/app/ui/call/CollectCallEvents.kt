package com.calvenix.app.ui.call

import com.calvenix.app.service.MqttEventBus

private suspend fun CallViewModel.collectCallEvents(room: String) {
    // Suspends for as long as the flow emits. One collector routes every event for this room.
    MqttEventBus.events.collect(CallEventCollector(room, this))
}
