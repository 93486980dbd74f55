package com.calvenix.app.service

import android.util.Log
import com.calvenix.shared.network.ConnectionState

fun reconnectBackstop(service: CalvenixConnectionService): suspend (Boolean) -> Unit = {
            isConnected ->
        if (service.initialConnectionDone) {
            if (isConnected &&
                (service.mqttClient.connectionState.value == ConnectionState.DISCONNECTED ||
                service.mqttClient.connectionState.value == ConnectionState.ERROR)
            ) {
                Log.d("CalvenixConnectionSvc", "Network available — scheduling MQTT reconnect")
                MqttReconnectWorker.schedule(service.applicationContext)
            }
        }
    }
