package com.calvenix.app.ui.call

import com.calvenix.app.service.CallFlowLogger
import org.json.JSONObject

/**
 * Publishes a call signal with one retry + reconnect on failure.
 */
private suspend fun CallViewModel.publishCallSignalWithRetry(room: String, eventType: String, payload: JSONObject) {
    val topic = "call/$room/$eventType"
    // At most two attempts. Success returns from the whole function, so the second attempt runs
    // only after the first throws.
    repeat(2) { attempt ->
        try {
            CallFlowLogger.log("CallVM", "publishCallSignal", "PUBLISHING (attempt ${attempt + 1})",
                "topic" to topic, "mqttState" to mqttClient.connectionState.value.name)

            if (attempt == 0) {
                addDebugStep("MQTT publish: $topic")
            }

            mqttClient.publish(topic, payload.toString().toByteArray())
            CallFlowLogger.log("CallVM", "publishCallSignal", "PUBLISHED OK", "topic" to topic)
            return
        } catch (e: Exception) {
            CallFlowLogger.log("CallVM", "publishCallSignal", "PUBLISH FAILED (attempt ${attempt + 1}): ${e.message}",
                "topic" to topic)

            if (attempt == 0) {
                // Retry after ensuring reconnected
                addDebugStep("MQTT publish failed, reconnecting...")
                // Reconnect and resubscribe before the retry. A failed resubscribe is swallowed so
                // the second publish is still tried.
                ensureMqttConnected()
                try { mqttClient.subscribeToRoom(room) } catch (_: Exception) {}
            } else {
                // A second failure is logged but not rethrown, so the caller returns normally
                // without knowing the signal was lost.
                addDebugStep("MQTT publish error: ${e.message}")
                e.printStackTrace()
            }
        }
    }
}
