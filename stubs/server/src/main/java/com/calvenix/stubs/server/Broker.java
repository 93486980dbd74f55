// Stand-in for the app's server (not part of the app): its link to the MQTT broker (mosquitto). It
// publishes what the server pushes to the app and listens to the call signals that the apps publish.
package com.calvenix.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

final class Broker {
    private final MqttAsyncClient client;

    /** Connects (and keeps reconnecting) to [url]; each call signal (topic call/<room>/<type>) goes to [onCallSignal]. */
    Broker(String url, BiConsumer<String, JSONObject> onCallSignal) throws Exception {
        client = new MqttAsyncClient(url, "calvenix-server-" + Data.hex(8), new MemoryPersistence());
        client.setCallback(new MqttCallbackExtended() {
            @Override public void connectComplete(boolean reconnect, String serverUri) {
                try {
                    client.subscribe(new String[] {"call/+/invite", "call/+/offer"}, new int[] {1, 1});
                } catch (Exception e) {
                    System.err.println("mqtt subscribe failed: " + e);
                }
            }
            @Override public void connectionLost(Throwable cause) { System.err.println("mqtt connection lost: " + cause); }
            @Override public void messageArrived(String topic, MqttMessage message) {
                try {
                    onCallSignal.accept(topic, new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    System.err.println("bad call signal on " + topic + ": " + e);
                }
            }
            @Override public void deliveryComplete(IMqttDeliveryToken token) { }
        });
        MqttConnectOptions options = new MqttConnectOptions();
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        options.setMaxInflight(1000);
        client.connect(options).waitForCompletion(10_000);
    }

    /** Publishes at QoS 1; a broker that is away loses the message, as a push would be lost. */
    void publish(String topic, JSONObject payload) {
        try {
            if (client.isConnected()) client.publish(topic, payload.toString().getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (Exception e) {
            System.err.println("mqtt publish to " + topic + " failed: " + e);
        }
    }

    void control(int profileId, JSONObject payload) {
        publish("calvenix/profile/" + profileId + "/control", payload);
    }
}
