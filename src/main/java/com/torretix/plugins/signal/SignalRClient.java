package com.torretix.plugins.signal;

import android.util.Log;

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
     * Creates a new GUID on each call. The hub connection is only built here; starting it is left
     * to the caller.
     */
    public HubConnection connect(String token, String url) throws JSONException {
        // set client GUID
        GUID = getGuid();
        TOKEN = token;
        Log.d("signalR", "GUID: " + GUID);
        String LMSG = createLMSG(token);
        Log.d("signalR", "LMSG: " + LMSG);

        String ERMIS_CONNECTION_STRING = url + "?LMSG=" + LMSG;

        // Create signalR connection
        connection = HubConnectionBuilder.create(ERMIS_CONNECTION_STRING).build();

        Log.d("signalR", "connection: " + connection.getConnectionId());
        return connection;
    }

    /**
     * connect must run first, since both connection and TOKEN are set there.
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

    // Builds a GUID-shaped string from the bytes of the current time
    private static String getGuid(){
        long rand = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            // Dashes are placed by loop index rather than output length.
            if (i == 8 || i == 13 || i == 18 || i == 23) {
                sb.append('-');
            }
            sb.append(String.format("%x", rand >> (i % 4) * 8 & 0xffL));
        }
        String guid = sb.toString();
        return guid;
    }

    private static String createLMSG(String token) throws JSONException {

        JSONObject lmsg = new JSONObject();
        lmsg.put("ApplicationName", "LOBBYSERVICE");
        lmsg.put("ConnectionType", 100);
        lmsg.put("Token", token);
        // getGuid is called again, so ClientUniqueID can differ from the GUID field if the
        // millisecond changes.
        lmsg.put("ClientUniqueID", getGuid());

        return lmsg.toString();
    }
}
