/*
 * Builds a SignalR hub connection for a token and a URL, and sends chat messages over it. connect
 * must run first: it makes a random GUID and stores the token. It then adds a JSON login message
 * built from both to the URL as the LMSG query parameter. sendMessage reuses the stored
 * connection, token and GUID. connect only builds the connection and does not start it.
 */
package com.torretix.plugins.signal;

import android.util.Log;

import java.security.SecureRandom;

import com.getcapacitor.JSObject;
import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class SignalRClient {

    public String GUID;
    public String TOKEN;
    public HubConnection connection;

    /**
     * Each call makes a new GUID and replaces connection, so later messages use the newest one.
     */
    public HubConnection connect(String token, String url) throws JSONException {
        // set client GUID
        GUID = getGuid();
        TOKEN = token;
        Log.d("signalR", "GUID: " + GUID);
        String LMSG = createLMSG(token);
        Log.d("signalR", "LMSG created");

        String ERMIS_CONNECTION_STRING = url + "?LMSG=" + LMSG;

        // Create signalR connection
        connection = HubConnectionBuilder.create(ERMIS_CONNECTION_STRING).build();

        Log.d("signalR", "connection: " + connection.getConnectionId());
        return connection;
    }

    /**
     * Needs connect first, because it reads connection, TOKEN and GUID. The message goes to the
     * hub method SendChatMessage as a single JSON string, with BeepID fixed at 1 and CreatorUID
     * set to "LO-" plus the GUID.
     */
    public void sendMessage(String command, String data) throws JSONException {
        Log.d("signalR", "connection: " + connection.getConnectionId());
        JSObject message = new JSObject();
        message.put("Command", command);
        message.put("Token", TOKEN);
        message.put("BeepID", 1);
        message.put("CreatorUID", "LO-" + GUID);
        message.put("Data", data);
        message.put("ErmisConnection", connection.getConnectionId());
        connection.invoke("SendChatMessage", message.toString());
    }

    // Builds a GUID-shaped string from random hex digits
    private static String getGuid(){
        SecureRandom rand = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            // 32 hex digits with a dash before digits 8, 12, 16 and 20: the 8-4-4-4-12 form of 36 characters.
            if (i == 8 || i == 12 || i == 16 || i == 20) {
                sb.append('-');
            }
            // "%x" of a value from 0 to 15 gives exactly one lowercase hex digit.
            sb.append(String.format("%x", rand.nextInt(16)));
        }
        return sb.toString();
    }

    private String createLMSG(String token) throws JSONException {

        JSONObject lmsg = new JSONObject();
        lmsg.put("ApplicationName", "LOBBYSERVICE");
        lmsg.put("ConnectionType", 100);
        lmsg.put("Token", token);
        // ClientUniqueID is the GUID of this connection, the one also sent in CreatorUID.
        lmsg.put("ClientUniqueID", GUID);

        return lmsg.toString();
    }
}
