// Stand-in for the SignalR hub ("ermis") that the torretix plug-in connects to: not the real hub,
// a small working replacement on loopback. It answers the negotiate POST, speaks the JSON hub
// protocol over WebSocket (records end with 0x1E; the client sends binary frames), answers pings, relays each SendChatMessage to
// the other connections as addChatMessage, and lets its owner push any invocation. Other POSTs
// (the plug-in's keep-alive) are recorded and answered 201.
package com.torretix.stubs.hub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

public class ErmisHub implements AutoCloseable {

    private static final char RS = 0x1E;

    /** One client connection: the LMSG it connected with and the SendChatMessage texts it sent. */
    public static class Client {
        public final String connectionId;
        public JsonObject lmsg;
        public final List<String> sent = new CopyOnWriteArrayList<>();
        public volatile boolean open;
        private WebSocket socket;
        private boolean handshaken;

        Client(String connectionId) {
            this.connectionId = connectionId;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Client> byToken = new ConcurrentHashMap<>();
    public final List<Client> clients = new CopyOnWriteArrayList<>();
    public final List<String> keepAlives = new CopyOnWriteArrayList<>();

    /** Starts on 127.0.0.1; port 0 takes a free one. */
    public ErmisHub(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    /** The hub URL to hand the plug-in as "ermis". */
    public String url() {
        return server.url("/ermis").toString();
    }

    public String url(String path) {
        return server.url(path).toString();
    }

    private MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
            Client client = byToken.get(String.valueOf(url.queryParameter("id")));
            if (client == null) {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().withWebSocketUpgrade(listener(client));
        }
        if ("POST".equals(request.getMethod()) && url.encodedPath().endsWith("/negotiate")) {
            String token = UUID.randomUUID().toString();
            Client client = new Client(UUID.randomUUID().toString());
            String lmsg = url.queryParameter("LMSG");
            client.lmsg = lmsg == null ? new JsonObject() : JsonParser.parseString(lmsg).getAsJsonObject();
            byToken.put(token, client);
            JsonObject transport = new JsonObject();
            transport.addProperty("transport", "WebSockets");
            JsonArray formats = new JsonArray();
            formats.add("Text");
            transport.add("transferFormats", formats);
            JsonArray transports = new JsonArray();
            transports.add(transport);
            JsonObject negotiate = new JsonObject();
            negotiate.addProperty("connectionId", client.connectionId);
            negotiate.addProperty("connectionToken", token);
            negotiate.addProperty("negotiateVersion", 1);
            negotiate.add("availableTransports", transports);
            return new MockResponse().setBody(negotiate.toString());
        }
        if ("POST".equals(request.getMethod())) {
            String body = request.getBody().readUtf8();
            keepAlives.add(body);
            JsonObject created = JsonParser.parseString(body).getAsJsonObject();
            created.addProperty("id", keepAlives.size());
            return new MockResponse().setResponseCode(201).setBody(created.toString());
        }
        return new MockResponse().setResponseCode(404);
    }

    private WebSocketListener listener(Client client) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                client.socket = webSocket;
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                for (String record : text.split(String.valueOf(RS))) {
                    if (!record.isEmpty()) {
                        receive(client, JsonParser.parseString(record).getAsJsonObject());
                    }
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                onMessage(webSocket, bytes.utf8());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                client.open = false;
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                client.open = false;
            }
        };
    }

    private void receive(Client client, JsonObject message) {
        if (!client.handshaken) {
            // {"protocol":"json","version":1}: only the JSON protocol is spoken here
            client.handshaken = true;
            boolean json = message.has("protocol") && "json".equals(message.get("protocol").getAsString());
            client.socket.send((json ? "{}" : "{\"error\":\"Only the json protocol is supported.\"}") + RS);
            client.open = json;
            clients.add(client);
            return;
        }
        int type = message.get("type").getAsInt();
        if (type == 6) {
            send(client, ping());
        } else if (type == 7) {
            client.open = false;
            client.socket.close(1000, null);
        } else if (type == 1) {
            String target = message.get("target").getAsString();
            JsonArray arguments = message.getAsJsonArray("arguments");
            if ("SendChatMessage".equals(target)) {
                String text = arguments.get(0).getAsString();
                client.sent.add(text);
                for (Client other : clients) {
                    if (other != client && other.open) {
                        push(other, "addChatMessage", text);
                    }
                }
            }
            if (message.has("invocationId")) {
                JsonObject completion = new JsonObject();
                completion.addProperty("type", 3);
                completion.add("invocationId", message.get("invocationId"));
                if (!"SendChatMessage".equals(target)) {
                    completion.addProperty("error", "Unknown hub method '" + target + "'");
                }
                send(client, completion);
            }
        }
    }

    private static JsonObject ping() {
        JsonObject ping = new JsonObject();
        ping.addProperty("type", 6);
        return ping;
    }

    private static void send(Client client, JsonObject message) {
        client.socket.send(new Gson().toJson(message) + RS);
    }

    /** Invokes target on one client with a single string argument. */
    public void push(Client client, String target, String argument) {
        JsonObject invocation = new JsonObject();
        invocation.addProperty("type", 1);
        invocation.addProperty("target", target);
        JsonArray arguments = new JsonArray();
        arguments.add(argument);
        invocation.add("arguments", arguments);
        send(client, invocation);
    }

    /** Invokes target on every open connection. */
    public void push(String target, String argument) {
        for (Client client : clients) {
            if (client.open) {
                push(client, target, argument);
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
