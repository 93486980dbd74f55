/*
 * Runs a sticky foreground Android service that keeps a SignalR hub connection open, turns hub
 * messages into notifications and rings for incoming calls. onStartCommand dispatches on the
 * intent action: it saves the token and ermis values to preferences and connects, disconnects, or
 * returns the service to the foreground, while reconnectSignalR reads those values back after
 * restarts, network changes, closed connections and each keep-alive tick. Hub payloads go through
 * handleSignalMessages, which posts call or message notifications and sets the shared CALLING flag
 * and static mediaPlayer that decline actions, network loss and the app becoming active all clear
 * again. Most state is static, so service instances and background threads share it.
 */
package com.torretix.plugins.signal;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionState;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalService extends Service {
    /**
     * Holds signalRToken and signalRErmis across restarts. It is assigned in onCreate, so store
     * and reconnectSignalR work only after onCreate has run.
     */
    private static SharedPreferences storedValues;
    /**
     * Maps a message type code to the text shown for MSG and MSG_CPM commands. An unknown code
     * reads as "" and no notification is posted.
     */
    private static SharedPreferences messageTypes;
    /**
     * Its "code" key is written by RUN_MODE_CHANGE. A value of "CPM" changes how incoming calls
     * and MSG_CPM messages are handled.
     */
    private static SharedPreferences runMode;
    public static final String NOTIFICATION_GROUP_ID = "Information";
    /**
     * The foreground notification and every later notify call share this id, so status, message
     * and call notifications replace one another instead of stacking.
     */
    public static final int NOTIFICATION_ID = -574543923;
    public NotificationManagerCompat notificationManager;
    public static final int CALL_NOTIFICATION_ID = 1;
    /**
     * The call notification's decline and delete intents send this action back to this service,
     * where the "CALL_DECLINE" case handles it.
     */
    private static final String DECLINE_ACTION = "CALL_DECLINE";
    /**
     * In-memory copies of the hub credentials. CONNECT_SIGNALR and reconnectSignalR refresh them,
     * and disconnectSignalR clears them.
     */
    static String signalRToken;
    static String signalRErmis;
    /**
     * Created lazily by connectSignalR and kept for later connections. The decline and
     * ring-transfer paths send through it.
     */
    private static SignalRClient signalRClient;
    /**
     * The current hub connection. Each connectSignalR call replaces it, and disconnect or destroy
     * sets it to null. null means nothing is connected or a connection has been dropped on
     * purpose.
     */
    static HubConnection connection = null;
    /**
     * The ringtone player for the current incoming call. Every path that ends a call stops it,
     * releases it and sets it to null.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * True from the moment a call notification is built until the call is answered, declined,
     * transferred, auto-declined or the network drops. The repost loop in handleSignalMessages
     * runs while it stays true.
     */
    private static Boolean CALLING = false;
    /**
     * RING_CODE and ROOM come from the latest BACK_ACTION and are reused later by APP_ACTIVE and
     * CALL_DECLINE to address that call.
     */
    static String RING_CODE;
    static String ROOM;
    /**
     * Volatile so the keep-alive thread sees the flag when onTaskRemoved or onDestroy clears it.
     */
    public static volatile boolean isServiceRunningInForeground = false;
    /**
     * Each startWakeLock call increments this. A keep-alive loop quits once its captured value no
     * longer matches, so only the newest loop keeps running.
     */
    private static volatile int keepAliveGeneration = 0;
    /**
     * Set in onDestroy so that handleSignalClose does not reconnect when the final stop() closes
     * the connection.
     */
    private volatile boolean destroyed = false;
    private PowerManager.WakeLock wakeLock;
    /**
     * Kept in a field so onDestroy can unregister the same callback object.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    public SignalService() {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("SignalService-onCreate", "Signal foreground service creating");
        //Prepare shared values
        storedValues = getSharedPreferences("MyStoredValues", MODE_PRIVATE);
        messageTypes = getSharedPreferences("MessageTypes", MODE_PRIVATE);
        runMode = getSharedPreferences("RunMode", MODE_PRIVATE);
        notificationManager = NotificationManagerCompat.from(getApplicationContext());

        //Create notification channels
        NotificationChannel notificationChannel = createNotificationChannel("info_channel", "Calvenix info channel", NotificationManager.IMPORTANCE_MIN);
        // The channel ids here must match the channel argument passed to createNotification and
        // createCallNotification.
        NotificationChannel notifyChannel = createNotificationChannel("notify_channel", "Calvenix notification channel", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationChannel callChannel = createNotificationChannel("call_channel", "Calvenix call channel", NotificationManager.IMPORTANCE_HIGH);
        // Below API 26 createNotificationChannel returns null, so channels are registered only on
        // newer versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannels(Arrays.asList(notificationChannel, notifyChannel, callChannel));
        }

        //Set network on/off handler
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                // Reopens the hub only if a connection exists and is DISCONNECTED.
                internetAvailable();
            }

            @Override
            public void onLost(@NonNull Network network) {
                // Stops any ringing call, since it can no longer be answered over the hub.
                internetLost();
            }
        };
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi and cellular networks trigger these callbacks.
        NetworkRequest networkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build();
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback);

        //Run service in foreground
            try {
                // If going foreground fails, the exception is only logged and the flag stays
                // false. A later action that checks the flag can then retry the foreground start.
                startForeground(NOTIFICATION_ID, createNotification("", "Calvenix background protection", "info_channel"));
                isServiceRunningInForeground = true;
                // Called after the flag is set, because the keep-alive loop exits as soon as the
                // flag is false.
                startWakeLock();
            } catch (Exception e) {
                Log.i("SignalService-onCreate", "Failed to start the foreground with notification");
            }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or a missing action becomes "". That value
        // reaches the default case, which reconnects.
        String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        Log.d("onStartCommand", "onStartCommand actions: " + action);
        Log.d("onStartCommand", "onStartCommand:isServiceRunningInForeground: " + isServiceRunningInForeground);
        try{
            // Every command reposts the foreground notification first, which resets the status
            // text before the case below runs.
            startForeground(NOTIFICATION_ID, createNotification("", "Calvenix background protection", "info_channel"));
        }catch(Exception e){
            Log.d("onStartCommand", "Failed to startForeground");}
        switch (Objects.requireNonNull(action)) {
            case "START":
                // If onCreate already went foreground, START only reposts the notification above.
                if (!isServiceRunningInForeground) {
                    Log.d("onStartCommand", "START:INITIALIZING");
                    isServiceRunningInForeground = true;
                    startWakeLock();
                }
                break;
            case "CONNECT_SIGNALR":
                // Without a token extra, the in-memory values from earlier are used unchanged. New
                // values are persisted so reconnectSignalR can reopen the hub after a restart.
                if (intent.getStringExtra("token") != null) {
                    signalRToken = intent.getStringExtra("token");
                    signalRErmis = intent.getStringExtra("ermis");
                    store("signalRToken", signalRToken);
                    store("signalRErmis", signalRErmis);
                }
                Log.d("onStartCommand", "CONNECT_SIGNALR: signalRToken present: " + (signalRToken != null));
                Log.d("onStartCommand", "CONNECT_SIGNALR: signalRErmis: " + signalRErmis);

                try {
                    // Any state other than CONNECTED, including CONNECTING, leads to a new
                    // connectSignalR call here, after the old connection is stopped. This differs
                    // from reconnectSignalR.
                    if (connection == null || !connection.getConnectionState().equals(HubConnectionState.CONNECTED)) {
                        if (connection != null) {
                            connection.stop();
                        }
                        connectSignalR(signalRToken, signalRErmis);
                    } else {
                        Log.d("onStartCommand", "CONNECT_SIGNALR: SignalR state: " + connection.getConnectionState());
                    }
                } catch (JSONException e) {
                    Log.e("onStartCommand", "CONNECT_SIGNALR: erro: " + e);
                }
                break;
            case "DISCONNECT_SIGNALR":
                // Clears the persisted credentials as well, so later reconnect attempts do nothing
                // until a new CONNECT_SIGNALR arrives.
                disconnectSignalR();
                break;
            case "RESTART_SERVICE":
                Log.d("onStartCommand", "RESTART_SERVICE:INITIALIZING");
                Log.d("onStartCommand", "RESTART_SERVICE:isServiceRunningInForeground:" + isServiceRunningInForeground);
                // The alarm set in onTaskRemoved sends this action. onTaskRemoved also clears the
                // flag, so this branch normally runs.
                if (!isServiceRunningInForeground) {
                    try {
                        startForeground(NOTIFICATION_ID, createNotification("", "Protection mode...", "info_channel"));
                        isServiceRunningInForeground = true;
                        startWakeLock();
                        // Not forcing keeps a connection that is still CONNECTED or CONNECTING.
                        reconnectSignalR(false);
                    } catch (Exception e) {
                        Log.d("onStartCommand", "RESTART_SERVICE:FAILED TO INITIALIZE -> " + e);
                        Log.d("onStartCommand", "RESTART_SERVICE:isServiceRunningInForeground:" + isServiceRunningInForeground);
                        // When going foreground fails, a background thread calls
                        // SendTestNotification with the saved token and then stops the service
                        // after any HTTP response. A failed request leaves the service running.
                        new Thread(() -> {
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder()
                                    .url("https://api.backend.example/SVC/MainService.svc/SendTestNotification?Token=" + signalRToken)
                                    .get()
                                    .build();
                            try {
                                Response response = client.newCall(request).execute();
                                Log.d("onStartCommand", "RESTART_SERVICE:SendTestNotification sended" + response.code());
                                stopSelf();
                            } catch (Exception ex) {
                                Log.d("onStartCommand", "RESTART_SERVICE:FAILED TO REQUEST -> " + ex);
                            }
                        }).start();
                    }
                }
                break;
            case "APP_ACTIVE":
                ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
                // Switches the status text back to active, since the app is now in use.
                notificationManager.notify(NOTIFICATION_ID, createNotification("", "Calvenix is active now", "info_channel"));
                // If a call is ringing when the app becomes active, the ring is handed to the app
                // through WEBRTC_TRANSFER_RING and the local ringtone stops. This message uses the
                // lowercase keys "room" and "streamtype", unlike the Room and Code keys of
                // WEBRTC_DECLINE.
                if (CALLING) {
                    JSONObject msgData = new JSONObject();
                    try {
                        msgData.put("room", ROOM);
                        msgData.put("streamtype", RING_CODE.toLowerCase());
                    } catch (JSONException e) {
                        Log.e("onStartCommand", "CALLING:msgData.put erro: " + e);
                    }
                    try {
                        signalRClient.sendMessage("WEBRTC_TRANSFER_RING", msgData.toString());
                    } catch (JSONException e) {
                        Log.e("onStartCommand", "CALLING:signalRClient.sendMessage erro: " + e);
                    }
                    CALLING = false;
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
                break;
            case "APP_INACTIVE":
                // Only the status text changes here. The hub connection is left as it is.
                notificationManager.notify(NOTIFICATION_ID, createNotification("", "Calvenix background protection", "info_channel"));
                break;
            case "SCREEN_ON":
            case "AIRPLANE_MODE":
            case "SCREEN_OFF":
                // These broadcast-driven actions act only when foreground mode has been lost. In
                // that case they go foreground, reconnect without forcing and restart the
                // keep-alive loop.
                Log.d("onStartCommand", "BROADCASTS FOR REACTIVATE:INITIALIZING");
                if (!isServiceRunningInForeground) {
                    Log.d("onStartCommand", "BROADCASTS FOR REACTIVATE:Starting foreground service");
                    startForeground(NOTIFICATION_ID, createNotification("", "Protection mode...", "info_channel"));
                    isServiceRunningInForeground = true;
                    reconnectSignalR(false);
                    startWakeLock();
                }
                break;
            case "CALL_DECLINE":
                // Reached from the call notification's decline button or from swiping it away. The
                // ringtone stops, the hub is told with Code "decline", and the status text becomes
                // "Waiting...".
                Log.d("onStartCommand", "CALL_DECLINE");
                CALLING = false;
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                JSONObject msgData = new JSONObject();
                try {
                    msgData.put("Room", ROOM);
                    msgData.put("Code", "decline");
                } catch (JSONException e) {
                    Log.e("onStartCommand", "CALL_DECLINE:msgData.put:erro: " + e);
                }
                try {
                    signalRClient.sendMessage("WEBRTC_DECLINE", msgData.toString());
                } catch (JSONException e) {
                    Log.e("onStartCommand", "signalRClient.sendMessage:erro: " + e);
                }
                notificationManager.notify(NOTIFICATION_ID, createNotification("", "Waiting...", "info_channel"));
                break;
            default:
                // On the first run after a restart this forces a fresh connection and drops any
                // stale one. When the service is already foreground, it only reconnects if needed.
                Log.d("onStartCommand", "default:INITIALIZING");
                if (!isServiceRunningInForeground) {
                    startForeground(NOTIFICATION_ID, createNotification("", "Protection mode...", "info_channel"));
                    isServiceRunningInForeground = true;
                    reconnectSignalR(true);
                    startWakeLock();
                } else {
                    reconnectSignalR(false);
                }
                break;
        }


        // START_STICKY asks the system to recreate the service after it is killed. The new start
        // has a null intent and goes through the default case.
        return START_STICKY;
    }

    /**
     * The message handler is registered only on API 33 and later, so on older versions the hub
     * connects but its chat messages are not handled. A closed connection goes through
     * handleSignalClose, which attempts a reconnect unless the service has been destroyed.
     */
    private void connectSignalR(String token, String ermis) throws JSONException {
        Log.i("connectSignalR", "Connecting SignalR");
        // One SignalRClient is kept and reused for every new connection.
        if (signalRClient == null) {
            signalRClient = new SignalRClient();
        }
        connection = signalRClient.connect(token, ermis);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Handlers are attached to each new connection object before start().
            connection.on("addChatMessage", this::handleSignalMessages, String.class);
        }
        // Every close, including one caused by stop(), goes to handleSignalClose.
        connection.onClosed(e -> {
            handleSignalClose();
        });
        // start() is not waited on, so this method returns before the connection is open.
        connection.start();
    }

    private void disconnectSignalR() {
        // Storing null removes the keys. When stop() then fires onClosed, reconnectSignalR finds
        // no token and does nothing.
        store("signalRToken", null);
        store("signalRErmis", null);
        signalRToken = null;
        signalRErmis = null;
        if (connection != null) {
            connection.stop();
            connection = null;
        }
    }

    private void reconnectSignalR(Boolean forceRestart) {
        // Always reloads from preferences and overwrites the in-memory values. If nothing was
        // stored, both become null.
        signalRToken = storedValues.getString("signalRToken", null);
        signalRErmis = storedValues.getString("signalRErmis", null);
        Log.d("reconnectSignalR", "signalRToken for reconnect present: " + (signalRToken != null));
        Log.d("reconnectSignalR", "signalRErmis for reconnect: " + signalRErmis);
        // Nothing happens unless both values are present and a network is active or coming up.
        if (signalRToken != null && signalRErmis != null && isInternetConnected()) {
            if(forceRestart){
                // A forced restart stops and discards the old connection, so the new one is built
                // with fresh handlers.
                if(connection != null){
                    connection.stop();
                    connection = null;
                }
                try {
                    connectSignalR(signalRToken, signalRErmis);
                } catch (JSONException e) {
                    Log.e("reconnectSignalR", "Signal R connection failed: " + e);
                }
            } else {
                if (connection == null) {
                    try {
                        connectSignalR(signalRToken, signalRErmis);
                    } catch (JSONException e) {
                        Log.e("reconnectSignalR", "Signal R connection failed: " + e);
                    }
                } else if (!connection.getConnectionState().equals(HubConnectionState.CONNECTED) && !connection.getConnectionState().equals(HubConnectionState.CONNECTING)) {
                    // Only a DISCONNECTED connection reaches this. The same object is restarted,
                    // so its registered handlers stay in place.
                    connection.start();
                } else {
                    Log.i("reconnectSignalR", "SignalR is already connected or connecting right now");
                    Log.i("reconnectSignalR", "SignalR connection status: " + connection.getConnectionState());
                }
            }
        }
    }

    private void handleSignalMessages(String msg) {
        Log.d("handleSignalMessages", "SignalR message received: " + msg);
        // The payload is a JSON object whose Command is a string and whose Data is itself a JSON
        // string, so it is parsed a second time below.
        Map msgMap = null;
        try {
            msgMap = parseJsonToMap(msg);
        } catch (Exception e) {
        }
        String Command = (String) msgMap.get("Command");
        String JsonData = (String) msgMap.get("Data");
        Map JsonDataMap = null;
        try {
            JsonDataMap = parseJsonToMap(JsonData);
        } catch (Exception e) {
        }
        switch (Command) {
            // Any of these ends the ringing. The repost loop sees CALLING as false and exits
            // within one 3000 ms sleep.
            case "WEBRTC_ANSWERED":
            case "WEBRTC_DECLINE":
            case "WEBRTC_END_CALL":
                CALLING = false;
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
                notificationManager.notify(NOTIFICATION_ID, createNotification("", "Waiting...", "info_channel"));
                break;
            case "BACK_ACTION":
                // When Data could not be parsed, every field becomes "" and the ringtone uses the
                // default sound.
                String TITLE = JsonDataMap != null ? (String) JsonDataMap.get("Title") : "";
                String SUBTITLE = JsonDataMap != null ? (String) JsonDataMap.get("SubTitle") : "";
                String CALLERNAME = JsonDataMap != null ? (String) JsonDataMap.get("CallerName") : "";
                String ICONURL = JsonDataMap != null ? (String) JsonDataMap.get("IconURL") : "";
                String SOUNDCODE = JsonDataMap != null ? (String) JsonDataMap.get("SoundCode") : "";
                // The ringtone URL is looked up in the "Sounds" preferences (written by configure) by
                // SoundCode. A missing key gives "", which is replaced with the default sound below.
                String RINGTONE = JsonDataMap != null ? SharedPreferencesHelper.readSharedPreferences(this, "Sounds", SOUNDCODE) : "https://www.media.example/app/assets/sounds/01Countdown.mp3";
                String ERMISURL = JsonDataMap != null ? (String) JsonDataMap.get("ErmisServerURL") : "";
                String STUNURL = JsonDataMap != null ? (String) JsonDataMap.get("LiveServerURL") : "";
                RING_CODE = JsonDataMap != null ? (String) JsonDataMap.get("RingCode") : "";
                ROOM = JsonDataMap != null ? (String) JsonDataMap.get("Room") : "";
                // Gson turns JSON numbers into Double, so ContactID 42 arrives as 42.0. Math.round
                // gives 42 and the string is "42". A missing ContactID gives "0".
                String CONTACT_ID = String.valueOf(Math.round(JsonDataMap != null && JsonDataMap.get("ContactID") != null ? (Double) JsonDataMap.get("ContactID") : 0));
                // Only a JSON boolean true counts. The string "true" does not.
                Boolean CPM = JsonDataMap != null && Boolean.TRUE.equals(JsonDataMap.get("CPM"));

                if (RINGTONE.isEmpty()) {
                    RINGTONE = "https://www.media.example/app/assets/sounds/01Countdown.mp3";
                }
                Log.d("handleSignalMessages", "BACK_ACTION:msg: " + msgMap);
                Log.d("handleSignalMessages", "BACK_ACTION:Data: " + JsonDataMap);
                Log.d("handleSignalMessages", "BACK_ACTION:Command: " + Command);
                Log.d("handleSignalMessages", "BACK_ACTION:TITLE: " + TITLE);
                Log.d("handleSignalMessages", "BACK_ACTION:SUBTITLE: " + SUBTITLE);
                Log.d("handleSignalMessages", "BACK_ACTION:CALLERNAME: " + CALLERNAME);
                Log.d("handleSignalMessages", "BACK_ACTION:ICONURL: " + ICONURL);
                Log.d("handleSignalMessages", "BACK_ACTION:RINGTONE: " + RINGTONE);
                Log.d("handleSignalMessages", "BACK_ACTION:ERMISURL: " + ERMISURL);
                Log.d("handleSignalMessages", "BACK_ACTION:STUNURL: " + STUNURL);
                Log.d("handleSignalMessages", "BACK_ACTION:RING_CODE: " + RING_CODE);
                Log.d("handleSignalMessages", "BACK_ACTION:SOUNDCODE: " + SOUNDCODE);
                Log.d("handleSignalMessages", "BACK_ACTION:ROOM: " + ROOM);
                Log.d("handleSignalMessages", "BACK_ACTION:CONTACT_ID: " + CONTACT_ID);
                Log.d("handleSignalMessages", "BACK_ACTION:CPM: " + CPM);


                //CALL Notification
                PendingIntent declineIntent = getPendingIntent(DECLINE_ACTION);
                // The call values go into the link's query string exactly as received, and the
                // intent below is limited to a single package.
                String deepLink = "calvenix://" + "?ringcode=" + RING_CODE + "&room=" + ROOM + "&contactid=" + CONTACT_ID + "&ermis=" + ERMISURL + "&stun=" + STUNURL;
                Intent intentFullScreen = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                intentFullScreen.putExtra("test", "test");
                intentFullScreen.setPackage("com.calvenix.app");
                intentFullScreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Using the current time as the request code gives each call its own
                // PendingIntent, so FLAG_UPDATE_CURRENT does not rewrite one that was issued for
                // an earlier call.
                PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), intentFullScreen, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Building the call notification also sets CALLING and starts the looping
                // ringtone, and this happens before the run-mode check below, whose automatic
                // decline stops them again.
                Notification callNotification = createCallNotification(TITLE, SUBTITLE, CALLERNAME, ICONURL, RINGTONE, declineIntent, contentIntent, "call_channel");
                Log.d("handleSignalMessages", "BACK_ACTION:callnotification: " + callNotification);

                //CPM Modification
                Log.d("runMode", runMode.getString("code", ""));
                // In CPM mode, a call flagged CPM is declined automatically with Code
                // "cpm_decline" and the call notification is never posted.
                if (runMode.getString("code", "").equals("CPM") && CPM == true) {
                    JSONObject dMsg = new JSONObject();
                    try {
                        dMsg.put("Room", ROOM);
                        dMsg.put("Code", "cpm_decline");
                    } catch (JSONException e) {
                        Log.e("onStartCommand", "CALL_DECLINE:msgData.put:erro: " + e);
                    }
                    try {
                        signalRClient.sendMessage("WEBRTC_DECLINE", dMsg.toString());
                    } catch (JSONException e) {
                        Log.e("onStartCommand", "signalRClient.sendMessage:erro: " + e);
                    }
                    CALLING = false;
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }

                } else {
                    notificationManager.notify(NOTIFICATION_ID, callNotification);

                    //Keep notification alive if 'CALLING' is true
                    new Thread(() -> {
                        while (CALLING) {
                            Log.d("handleSignalMessages", "BACK_ACTION:Call loop runs");
                            try {
                                notificationManager.notify(NOTIFICATION_ID, callNotification);
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                Log.d("handleSignalMessages", "BACK_ACTION:Call loop error: " + e);
                            }
                        }
                        Log.d("handleSignalMessages", "End of Call loop");
                    }).start();
                }

                break;
            case "RUN_MODE_CHANGE":
                // SecurityProperties is a nested object. If it is missing, "" is stored as the run
                // mode.
                Map securityProperties = (Map) JsonDataMap.get("SecurityProperties");
                String RunModeCode = securityProperties != null ? (String) securityProperties.get("RunModeCode") : "";
                runMode.edit().putString("code", RunModeCode).apply();
                break;
            case "MSG":
            case "MSG_CPM":
                String MessageTypeCode = JsonDataMap != null ? (String) JsonDataMap.get("MessageTypeCode") : "";
                // MSG_CPM uses the fixed key "MSG-CPM" only in CPM mode. Outside CPM mode it uses
                // the payload's MessageTypeCode, just as MSG does.
                if (Command.equals("MSG_CPM") && runMode.getString("code", "").equals("CPM")) {
                    MessageTypeCode = "MSG-CPM";
                }
                // A code with no configured text gives "", so the message is dropped silently.
                String messageNotifyString = messageTypes.getString(MessageTypeCode, "");
                Log.d("handleSignalMessages", "MSG:messageNotifyString: " + messageNotifyString);
                if (!messageNotifyString.equals("")) {
                    Random random = new Random();
                    int randomNumber = random.nextInt(1000);
                    // Posted with the shared id on notify_channel, so the message replaces the
                    // status notification until the next status update.
                    notificationManager.notify(NOTIFICATION_ID, createNotification("New message arrived", messageNotifyString, "notify_channel"));
                }
                break;
            case "SYSTEM_COMMAND":
                String SystemCmd = JsonDataMap != null ? (String) JsonDataMap.get("Command") : "";
                // LOGOUT clears the stored credentials and stops the hub, which prevents later
                // reconnects.
                if (SystemCmd.equals("LOGOUT")) {
                    disconnectSignalR();
                }
                break;
            default:
                break;
        }

        Log.d("handleSignalMessages", "SignalR message received: " + msg);
    }

    private void handleSignalClose() {

        Log.i("handleSignalClose", "SignalR handle close, goes to reconnect");
        // onDestroy sets destroyed before calling stop(), so the close that stop() triggers does
        // not reconnect.
        if (destroyed) {
            return;
        }
        reconnectSignalR(false);
    }

    private NotificationChannel createNotificationChannel(String channelID, String channelName, int notificationImportance) {
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every channel first gets the general description and public lockscreen visibility,
            // and the call channel then overrides these below.
            notificationChannel = new NotificationChannel(channelID, channelName, notificationImportance);
            notificationChannel.setDescription("notification channel for inform user");
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            if (Objects.equals(channelID, "call_channel")) {
                notificationChannel.setDescription("notification channel handle incoming calls");
                notificationChannel.enableVibration(true);
                // The pattern waits 0 ms, vibrates 250 ms, pauses 250 ms, then vibrates 250 ms.
                notificationChannel.setVibrationPattern(new long[]{0, 250, 250, 250});
                notificationChannel.enableLights(true);
                // The channel's own sound is turned off because mediaPlayer plays the ringtone.
                notificationChannel.setSound(null, null);
            }

        }
        return notificationChannel;

    }

    private Notification createNotification(String title, String content, String channel) {
        String pkgName = getApplicationContext().getPackageName();
        // Tapping a status or message notification opens the app's launch activity.
        Intent intent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(pkgName);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every status notification share one
        // PendingIntent that is updated in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(SignalService.this, channel);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setSmallIcon(R.drawable.notification);
        builder.setOngoing(false);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        // The final value is ongoing, so the user cannot swipe the notification away.
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * This blocks while the caller icon is downloaded, so it must run off the main thread. A
     * failed download leaves the caller without an icon. Below API 31 no notification is built and null is
     * returned.
     */
    private Notification createCallNotification(String title, String subTitle, String callerName, String iconUrl, String ringtone, PendingIntent decline, PendingIntent answer, String channel) {
        CALLING = true;
        Bitmap bitmap = null;
        Person caller = null;
        Notification callnotification = null;
        try {
            // An empty or malformed URL throws MalformedURLException, which is an IOException, so
            // it also leaves bitmap null.
            URL url = new URL(iconUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    // decodeStream returns null when the data is not an image.
                    bitmap = BitmapFactory.decodeStream(input);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
        }
        Uri ringtoneUri = Uri.parse(ringtone);
        try {
            // Any previous player is torn down first, so two ringtones never overlap.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, ringtoneUri);
            // STREAM_RING plays through the ringer volume. prepare() loads the source
            // synchronously, which can mean a network fetch.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.prepare();
        } catch (IOException e) {
            // If the source cannot be loaded, the player is released and set to null, so the call
            // shows without sound.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Person needs API 28. On older versions caller stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            caller = new Person.Builder().setIcon(bitmap != null ? Icon.createWithBitmap(bitmap) : null).setName(callerName).setImportant(true).build();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // CallStyle needs API 31.
            Notification.Builder builder = new Notification.Builder(this, channel);
            builder.setSmallIcon(R.drawable.answer)
                    .setContentTitle(title)
                    .setContentText(subTitle)
                    .setStyle(Notification.CallStyle.forIncomingCall(caller, decline, answer))
                    .addPerson(caller)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .setLocalOnly(true)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setTicker("Calvenix call channel")
                    .setCategory("call")
                    .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
                    .setContentIntent(answer)
                    .setDeleteIntent(decline);
            callnotification = builder.build();
        }
        // Ringing starts only after the notification is built. It loops until some path stops the
        // player.
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        }

        return callnotification;
    }

    private void internetAvailable() {
        // A null connection, meaning never connected or deliberately dropped, is not reopened
        // here.
        if (connection != null && connection.getConnectionState().equals(HubConnectionState.DISCONNECTED)) {
            reconnectSignalR(false);
        }
    }

    private void internetLost() {
        // Losing a network ends a ringing call locally. The hub is not told, because it cannot be
        // reached.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            CALLING = false;
            ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            notificationManager.notify(NOTIFICATION_ID, createNotification("", "Waiting...", "info_channel"));
        }
        if (connection != null) {
            Log.d("internetLost", "SignalR state = " + connection.getConnectionState());
        }
    }

    private class SharedPreferencesHelper {
        private static void updateSharedPreferences(Context context, String PrefName, String key, String url) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(key, url);
            editor.apply();
        }

        private static String readSharedPreferences(Context context, String PrefName, String key) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PrefName, Context.MODE_PRIVATE);
            // A missing key returns "", which the BACK_ACTION path replaces with the default
            // ringtone.
            return sharedPreferences.getString(key, "");
        }
    }

    /**
     * Takes a partial wake lock with no timeout, held until stopWakeLock. The thread runs once
     * every 300000 ms (5 min) while the foreground flag is set and no newer loop has been started,
     * and can take up to 5 min to notice either. Each call replaces the wakeLock field, so callers check the flag
     * first.
     */
    private void startWakeLock() {
        Log.d("startWakeLock", "Starting Wake lock");
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SignalService::Wakelock");
        // Acquired without a timeout, so it stays held until stopWakeLock releases it.
        wakeLock.acquire();
        final int generation = ++keepAliveGeneration;
        new Thread(() -> {
            while (isServiceRunningInForeground && generation == keepAliveGeneration) {
                Log.d("startWakeLock", "Loop running for the service");
                try {
                    // Each tick POSTs the ping and then reconnects if needed. Both block on the
                    // network, so they run on this background thread.
                    pingFakeServer();
                    reconnectSignalR(false);
                    Thread.sleep(300000);
                } catch (InterruptedException e) {
                    Log.d("startWakeLock", "pingFakeServer error: " + e);
                }
            }
            Log.d("startWakeLock", "End of the loop for the service");
        }).start();
    }

    private void stopWakeLock() {
        Log.d("stopWakeLock", "Stopping Wake lock");
        try {
            // A null or already released lock is skipped, so calling this from both onTaskRemoved
            // and onDestroy does nothing the second time.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception e) {
            Log.e("MyService", "Stopped without starting: " + e.getMessage());
        }
    }

    public void pingFakeServer() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        String isoTime = dateFormat.format(new Date());
        String androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // Builds a JSON body with the device's ANDROID_ID and the current time.
        String jsonString = "{\"deviceId\": \"" + androidId + "\",\"createdAt\": \"" + isoTime + "\"}";
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(jsonString, MediaType.get("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .url(System.getProperty("signal.keepalive.url", "https://jsonplaceholder.typicode.com/posts"))
                .post(body)
                .build();

        // Execute the request synchronously
        try (Response response = client.newCall(request).execute()) {
            Log.d("pingFakeServer", "response isSuccessful: " + response.isSuccessful());
        } catch (IOException e) {
            Log.d("pingFakeServer", "Error making the request: " + e.getMessage());
        }
    }

    private PendingIntent getPendingIntent(String intentActionID) {
        Intent intent = new Intent(this, SignalService.class);
        intent.setAction(intentActionID);
        // A time-based request code keeps each call's decline PendingIntent separate from earlier
        // ones.
        return PendingIntent.getService(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Map parseJsonToMap(String jsonStr) throws Exception {
        Gson gson = new Gson();
        // Gson returns null for null or empty input and throws JsonSyntaxException for malformed
        // JSON. Nested objects become maps, and numbers become Double.
        return gson.fromJson(jsonStr, Map.class);
    }

    private boolean isInternetConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as online, so a reconnect may be tried while
        // the network is coming up.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    private void store(String key, String value) {
        // apply() writes in the background. A null value removes the key.
        SharedPreferences.Editor editor = storedValues.edit();
        editor.putString(key, value);
        editor.apply();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //restart the service by alarm manager
        Context context = getApplicationContext();
        Intent restartServiceIntent = new Intent(context, SignalService.class);
        restartServiceIntent.setPackage(getPackageName());
        restartServiceIntent.setAction("RESTART_SERVICE");
        // The fixed request code 1001 means repeated removals reuse one PendingIntent, so the
        // later alarm replaces the earlier one.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1001, restartServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device. The restart fires 1500 ms later, or when the
        // device next wakes.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1500, restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
        Log.d("onTaskRemoved", "Service Task Removed");
        // Clearing the flag ends the keep-alive loop and makes the RESTART_SERVICE case take its
        // foreground path.
        isServiceRunningInForeground = false;
        stopWakeLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWakeLock();
        isServiceRunningInForeground = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        destroyed = true;
        if (connection != null) {
            connection.stop();
            connection = null;
        }
        Log.i("onDestroy", "Foreground service is detroyed");
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Unregisters the same callback object that onCreate registered.
        connectivityManager.unregisterNetworkCallback(networkCallback);
        stopSelf();
        stopForeground(true);
    }
}
