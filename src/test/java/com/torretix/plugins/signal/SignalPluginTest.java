/*
 * Drives SignalPlugin as a Capacitor host would, under Robolectric, against a fresh ErmisHub for
 * each test. Every plug-in method runs through run, which wraps the data in a PluginCall and
 * returns what the method resolved. Whenever the plug-in starts SignalService, deliver hands that
 * intent to the one ServiceController the test keeps. Hub pushes reach the service asynchronously,
 * so checks on notifications, preferences and the connection poll through await. tearDown
 * disconnects and delivers that intent before destroying the service and closing the hub.
 */
package com.torretix.plugins.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.microsoft.signalr.HubConnectionState;
import com.torretix.stubs.hub.ErmisHub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SignalPluginTest {

    /**
     * The functional type run accepts, so plug-in method references that throw checked exceptions
     * can be passed directly.
     */
    interface Method {
        void call(PluginCall call) throws Exception;
    }

    private ErmisHub hub;
    private Application app;
    private SignalPlugin plugin;
    /**
     * Null until deliver first starts the service; tearDown reads this to decide whether a logout
     * and destroy are due.
     */
    private ServiceController<SignalService> service;
    /**
     * Incremented on every delivered intent so each startCommand gets a new, rising start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        hub = new ErmisHub(0);
        // Set before anything starts, so the service's keep-alive pings go to this hub, where
        // startServiceRunsTheService... finds them in hub.keepAlives.
        System.setProperty("signal.keepalive.url", hub.url("/posts"));
        app = RuntimeEnvironment.getApplication();
        // the host's part: Capacitor creates the plug-in, hands it the bridge and loads it
        plugin = new SignalPlugin();
        plugin.setBridge(new Bridge(Robolectric.buildActivity(Activity.class).setup().get()));
        plugin.load();
        // Gives every data source an empty MediaInfo, so ShadowMediaPlayer accepts the ringtone
        // URIs the tests configure instead of rejecting an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // the host logs out before the service goes, so no reconnect outlives the test's hub
            run(plugin::disconnectSignalR, new JSObject());
            // disconnectSignalR only starts SignalService with an intent; without delivering it
            // the service never sees the logout.
            deliver();
            service.destroy();
        }
        hub.close();
    }

    private JSObject run(Method method, JSObject data) throws Exception {
        // A fresh PluginCall per invocation; getResult stays null if the method rejected or never
        // resolved.
        PluginCall call = new PluginCall(data);
        method.call(call);
        return call.getResult();
    }

    /** Hands the next intent the plug-in started to SignalService, as Android would. */
    private SignalService deliver() {
        // Gives null when the plug-in started no service since the last deliver, so the next line
        // then fails with a NullPointerException.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(SignalService.class.getName(), intent.getComponent().getClassName());
        if (service == null) {
            // The service is created once per test; later intents go to the same instance through
            // withIntent.
            service = Robolectric.buildService(SignalService.class, intent).create();
        }
        // startCommand runs onStartCommand on the test thread, so whatever the service does
        // synchronously for the intent is finished when deliver returns.
        return service.withIntent(intent).startCommand(0, ++startId).get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for at most 500 tries, giving a condition about ten seconds before
        // assertTrue fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private ErmisHub.Client connect() throws Exception {
        // as the app does: start the service, then connect once its keep-alive round (ping, then a
        // reconnect that finds no credentials yet) is over
        long asleep = keepAliveLoopsAsleep();
        run(plugin::startService, new JSObject());
        deliver();
        await(() -> keepAliveLoopsAsleep() > asleep);
        run(plugin::connectSignalR, new JSObject().put("token", "tok-1").put("ermis", hub.url()));
        deliver();
        // Waits until the hub has recorded a client and the service's static connection reports
        // CONNECTED, so pushed commands have a receiver; the first recorded client is taken as
        // this test's.
        await(() -> !hub.clients.isEmpty() && SignalService.connection.getConnectionState() == HubConnectionState.CONNECTED);
        return hub.clients.get(0);
    }

    /** Keep-alive loops of SignalService now in their sleep between two rounds. */
    private static long keepAliveLoopsAsleep() {
        // Counts threads whose stack has a frame named lambda$startWakeLock... directly under a
        // Thread.sleep frame; for example [sleep, lambda$startWakeLock..., run] counts, while a
        // stack with a socket read above the lambda does not. The scan starts at 1 because it
        // reads the frame before the match.
        return Thread.getAllStackTraces().values().stream().filter(stack -> {
            for (int i = 1; i < stack.length; i++) {
                if (stack[i].getMethodName().startsWith("lambda$startWakeLock")) {
                    return stack[i - 1].getClassName().equals("java.lang.Thread") && stack[i - 1].getMethodName().equals("sleep");
                }
            }
            return false;
        }).count();
    }

    private void command(String command, JSONObject data) throws Exception {
        // Data is the payload serialized to a string inside the outer JSON, so it travels as a
        // nested JSON string rather than an object.
        hub.push("addChatMessage", new JSONObject().put("Command", command).put("Data", data.toString()).toString());
    }

    private Notification posted() {
        // Null until something is posted under SignalService.NOTIFICATION_ID; a later post with
        // that id replaces the earlier one.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(SignalService.NOTIFICATION_ID);
    }

    private String prefs(String name, String key) {
        // Mode 0 is MODE_PRIVATE; a missing key gives null, which the logout and disconnect tests
        // assert.
        return app.getSharedPreferences(name, 0).getString(key, null);
    }

    @Test
    public void startServiceRunsTheServiceInTheForegroundAndPingsTheKeepAlive() throws Exception {
        assertTrue(run(plugin::startService, new JSObject()).getBoolean("success"));
        // peek leaves the intent queued, so deliver below still receives it.
        assertEquals("START", shadowOf(app).peekNextStartedService().getAction());
        SignalService signalService = deliver();
        assertEquals("Calvenix background protection",
                shadowOf(signalService).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(SignalService.isServiceRunningInForeground);
        await(() -> !hub.keepAlives.isEmpty());
        // The first keep-alive body must be JSON carrying a deviceId field.
        assertTrue(new JSONObject(hub.keepAlives.get(0)).has("deviceId"));
    }

    @Test
    public void connectSignalRConnectsToTheHubWithTheToken() throws Exception {
        ErmisHub.Client client = connect();
        assertEquals("tok-1", client.lmsg.get("Token").getAsString());
        assertEquals("LOBBYSERVICE", client.lmsg.get("ApplicationName").getAsString());
        assertEquals("tok-1", prefs("MyStoredValues", "signalRToken"));
        assertEquals(hub.url(), prefs("MyStoredValues", "signalRErmis"));
    }

    @Test
    public void backActionRingsWithACallNotificationAndDeclineSendsWebrtcDecline() throws Exception {
        // The sound list is a JSON string; its tag RING1 matches the SoundCode pushed below and
        // its URI is what the player's data source must equal.
        run(plugin::configure, new JSObject().put("sounds", "[{\"Tag\":\"RING1\",\"Path\":\"android.resource://com.calvenix.app/raw/ring1\"}]"));
        ErmisHub.Client client = connect();
        command("BACK_ACTION", new JSONObject().put("Title", "Incoming call").put("SubTitle", "video").put("CallerName", "Anna")
                .put("SoundCode", "RING1").put("RingCode", "VIDEO").put("Room", "room-7").put("ContactID", 42).put("CPM", false));
        // A notification already sits under NOTIFICATION_ID after connect, so the wait is for one
        // carrying a decline intent, not just any.
        await(() -> posted() != null && posted().extras.containsKey(Notification.EXTRA_DECLINE_INTENT));
        Notification call = posted();
        assertEquals("Anna", call.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class).getName());
        // Decline must come first and Answer second among the actions.
        assertEquals("Decline Answer", call.actions[0].title + " " + call.actions[1].title);
        assertTrue(SignalService.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(app, Uri.parse("android.resource://com.calvenix.app/raw/ring1")),
                shadowOf(SignalService.mediaPlayer).getDataSource());

        // Sending the decline intent starts SignalService, so deliver must hand it over before the
        // hub can see the decline.
        call.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class).send();
        deliver();
        await(() -> !client.sent.isEmpty());
        JSONObject decline = new JSONObject(client.sent.get(0));
        assertEquals("WEBRTC_DECLINE", decline.getString("Command"));
        assertEquals("tok-1", decline.getString("Token"));
        JSONObject data = new JSONObject(decline.getString("Data"));
        assertEquals("room-7", data.getString("Room"));
        assertEquals("decline", data.getString("Code"));
        // After declining, the service's static player is null, not merely paused.
        assertNull(SignalService.mediaPlayer);
    }

    @Test
    public void backActionWithoutTheCpmFieldStillRings() throws Exception {
        connect();
        // Same call as above but with no CPM key and no SubTitle.
        command("BACK_ACTION", new JSONObject().put("Title", "Incoming call").put("CallerName", "Anna")
                .put("SoundCode", "RING1").put("RingCode", "VIDEO").put("Room", "room-7").put("ContactID", 42));
        await(() -> posted() != null && posted().extras.containsKey(Notification.EXTRA_DECLINE_INTENT));
        // Ending the call must also clear the player.
        command("WEBRTC_END_CALL", new JSONObject());
        await(() -> SignalService.mediaPlayer == null);
    }

    @Test
    public void configureWithAnEntryLackingAKeyRejectsAndStoresNothing() throws Exception {
        // The second entry has TAG but no Title, which makes configure reject the whole call.
        PluginCall call = new PluginCall(new JSObject().put("messageTypes", "[{\"TAG\":\"TXT\",\"Title\":\"Text\"},{\"TAG\":\"IMG\"}]"));
        plugin.configure(call);
        assertTrue(call.getRejection() != null);
        // The valid TXT entry before the bad one is not stored either.
        assertNull(prefs("MessageTypes", "TXT"));
    }

    @Test
    public void msgPostsAMessageNotificationWithTheConfiguredText() throws Exception {
        run(plugin::configure, new JSObject().put("messageTypes", "[{\"TAG\":\"TXT\",\"Title\":\"You have a new text\"}]"));
        connect();
        command("MSG", new JSONObject().put("MessageTypeCode", "TXT"));
        await(() -> "You have a new text".equals(posted().extras.getString(Notification.EXTRA_TEXT)));
        assertEquals("New message arrived", posted().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("notify_channel", posted().getChannelId());
    }

    @Test
    public void runModeChangeIsStored() throws Exception {
        connect();
        // RunModeCode sits inside a nested SecurityProperties object, and its value ends up under
        // the code key of the RunMode preferences.
        command("RUN_MODE_CHANGE", new JSONObject().put("SecurityProperties", new JSONObject().put("RunModeCode", "CPM")));
        await(() -> "CPM".equals(prefs("RunMode", "code")));
    }

    @Test
    public void systemCommandLogoutClearsTheCredentialsAndLeavesTheHub() throws Exception {
        ErmisHub.Client client = connect();
        command("SYSTEM_COMMAND", new JSONObject().put("Command", "LOGOUT"));
        await(() -> !client.open);
        assertNull(prefs("MyStoredValues", "signalRToken"));
        assertNull(prefs("MyStoredValues", "signalRErmis"));
        // Logout also sets the service's static connection back to null.
        assertNull(SignalService.connection);
    }

    @Test
    public void getServiceStatusFollowsTheService() throws Exception {
        assertFalse(run(plugin::getServiceStatus, new JSObject()).getBoolean("isServiceRunning"));
        run(plugin::startService, new JSObject());
        deliver();
        assertTrue(run(plugin::getServiceStatus, new JSObject()).getBoolean("isServiceRunning"));
        // Destroyed here rather than in tearDown; nulling service keeps tearDown from
        // disconnecting and destroying it a second time.
        service.destroy();
        service = null;
        assertFalse(run(plugin::getServiceStatus, new JSObject()).getBoolean("isServiceRunning"));
    }

    @Test
    public void setAppStateResolvesAndTellsTheService() throws Exception {
        // A non-null result means setAppState resolved; a rejection would leave it null.
        assertTrue(run(plugin::setAppState, new JSObject().put("isActive", true)) != null);
        assertEquals("APP_ACTIVE", shadowOf(app).peekNextStartedService().getAction());
        deliver();
        assertEquals("Calvenix is active now", posted().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void disconnectSignalRLeavesTheHubAndForgetsTheCredentials() throws Exception {
        ErmisHub.Client client = connect();
        // The plug-in resolves success before the service has acted, so the intent still has to be
        // delivered.
        assertTrue(run(plugin::disconnectSignalR, new JSObject()).getBoolean("success"));
        deliver();
        await(() -> !client.open);
        assertNull(prefs("MyStoredValues", "signalRToken"));
        assertNull(SignalService.connection);
    }

    @Test
    public void echoReturnsTheValue() throws Exception {
        assertEquals("ping", run(plugin::echo, new JSObject().put("value", "ping")).getString("value"));
    }
}
