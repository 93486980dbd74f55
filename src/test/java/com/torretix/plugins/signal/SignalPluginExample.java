/*
 * Drives SignalPlugin through its JavaScript-facing methods in the order an app would call them,
 * with an ErmisHub on the other side. Starting the service only queues a service intent, so
 * runServiceIntents feeds each queued intent to one SignalService controller by hand. The steps
 * are: configure a message type, start the service and wait for a keep-alive, connect with a token
 * and wait for the hub client, push a chat message of that type and read the posted notification.
 * The test then asks for the status, disconnects and destroys the service. Results are printed,
 * not asserted.
 */
package com.torretix.plugins.signal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.torretix.stubs.hub.ErmisHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part, as Capacitor and Android would do it: creates SignalPlugin, calls its methods
 * with JavaScript's arguments, runs the service intents it sends, against the hub stand-in.
 * Run: scripts/test.sh -o -Dtest=SignalPluginExample (see README, "Plug-in").
 */
@RunWith(RobolectricTestRunner.class)
public class SignalPluginExample {

    /**
     * Lets method references such as plugin::echo be passed to call.
     */
    interface Method {
        void call(PluginCall call) throws Exception;
    }

    /**
     * Created on the first intent and reused, so every later intent reaches the same service
     * instance.
     */
    private ServiceController<SignalService> service;
    private int startId;

    /**
     * Wraps data in a PluginCall, runs the method, prints and returns what the method resolved.
     */
    private static JSObject call(String name, Method method, JSObject data) throws Exception {
        PluginCall call = new PluginCall(data);
        method.call(call);
        System.out.println("Signal." + name + "(" + data + ") -> " + call.getResult());
        return call.getResult();
    }

    private void runServiceIntents(Application app) {
        Intent intent;
        // Drains every started-service intent queued so far; startId counts up from 1 across the
        // run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(SignalService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    @Test
    public void run() throws Exception {
        // The hub port comes from ermis.port, or 0 when unset, and try-with-resources closes the
        // hub even if a step throws.
        try (ErmisHub hub = new ErmisHub(Integer.getInteger("ermis.port", 0))) {
            // Set before startService, so the service can pick up the keep-alive address once it
            // runs.
            System.setProperty("signal.keepalive.url", hub.url("/posts"));
            Application app = RuntimeEnvironment.getApplication();
            SignalPlugin plugin = new SignalPlugin();
            plugin.setBridge(new Bridge(Robolectric.buildActivity(Activity.class).setup().get()));
            plugin.load();

            call("echo", plugin::echo, new JSObject().put("value", "hello"));
            call("configure", plugin::configure, new JSObject().put("messageTypes", "[{\"TAG\":\"TXT\",\"Title\":\"New text message\"}]"));
            call("startService", plugin::startService, new JSObject());
            runServiceIntents(app);
            // Waits with no time limit until the service has sent a keep-alive.
            while (hub.keepAlives.isEmpty()) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
            System.out.println("keep-alive at the hub: " + hub.keepAlives.get(0));
            call("connectSignalR", plugin::connectSignalR, new JSObject().put("token", "example-token").put("ermis", hub.url()));
            runServiceIntents(app);
            while (hub.clients.isEmpty()) {
                Thread.sleep(50);
            }
            System.out.println("hub: client connected with " + hub.clients.get(0).lmsg);

            // Data is a JSON string nested in JSON, and its MessageTypeCode TXT matches the TAG
            // configured above.
            hub.push("addChatMessage", "{\"Command\":\"MSG\",\"Data\":\"{\\\"MessageTypeCode\\\":\\\"TXT\\\"}\"}");
            Thread.sleep(1000);
            Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(SignalService.NOTIFICATION_ID);
            System.out.println("notification: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / " + posted.extras.getString(Notification.EXTRA_TEXT));

            call("getServiceStatus", plugin::getServiceStatus, new JSObject());
            call("disconnectSignalR", plugin::disconnectSignalR, new JSObject());
            runServiceIntents(app);
            // Runs after the disconnect intents, so the service handles them before it is
            // destroyed.
            service.destroy();
        }
    }
}
