// Stand-in for the app's server (not part of the app). It answers, on one base URL, every request
// that the app's clients (com.calvenix.network.CalvenixApiClient, com.calvenix.shared.network.CalvenixApi,
// SiteUpdater, DebugLogApi, CalvenixLocaleManager's geo look-up) make, keeping real data in memory,
// and pushes over MQTT (Broker) what the app expects the server to push. Settings (environment):
// CALVENIX_STUB_HOST (127.0.0.1), CALVENIX_STUB_PORT (8787), CALVENIX_MQTT_URL (tcp://127.0.0.1:1883),
// CALVENIX_CALL_TIMEOUT (30: seconds a call rings before call/<room>/timeout).
package com.calvenix.stubs.server;

import com.calvenix.stubs.server.Data.Account;
import com.calvenix.stubs.server.Data.Call;
import com.calvenix.stubs.server.Data.Contact;
import com.calvenix.stubs.server.Data.Device;
import com.calvenix.stubs.server.Data.Invite;
import com.calvenix.stubs.server.Data.Item;
import com.calvenix.stubs.server.Data.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one HTTP server on a pool of eight threads. Each exchange parses the query and the bearer
 * token, reads the body as JSON only when Content-Type contains "json", and then routes on method
 * plus path while holding this instance's lock, so handlers change the shared maps one request at
 * a time. A Fail becomes a JSON error with its own status, and any other exception becomes a 500.
 * Tokens map to Device records, and me() turns a token into its account and refreshes lastActive.
 * Pushes go through Broker only if it connected. Call signals arriving from MQTT start ring timers
 * that mark unanswered calls missed.
 */
public final class StubServer {

    /** One request: path, query, raw body, its JSON form (or {}), the bearer token. */
    record Req(String method, String path, Map<String, String> query, byte[] raw, JSONObject body, String bearer, String ip, String host) {
        String q(String name) { return query.get(name); }
    }

    /** One answer: status, content type, bytes. */
    record Res(int code, String type, byte[] bytes) {
        static Res json(int code, Object json) { return new Res(code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8)); }
    }

    static final class Fail extends RuntimeException {
        final int code; final String errorCode;
        Fail(int code, String errorCode, String desc) { super(desc); this.code = code; this.errorCode = errorCode; }
    }

    private final Map<Integer, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<Integer, Invite> invites = new LinkedHashMap<>();
    private final Map<Integer, Contact> contacts = new LinkedHashMap<>();
    private final Map<Long, Message> messages = new LinkedHashMap<>();
    private final Map<String, Map<Integer, Long>> readMarks = new HashMap<>();
    private final Map<String, Map<Integer, Long>> clearedUpTo = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<Integer, Item> items = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> presence = new HashMap<>();
    private final Map<Integer, Call> calls = new HashMap<>();
    /** How long a call rings before the server times it out (CALVENIX_CALL_TIMEOUT, seconds). */
    private final int ringSeconds = Integer.parseInt(System.getenv().getOrDefault("CALVENIX_CALL_TIMEOUT", "30"));
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, String> geo = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>(), debugLogs = new ArrayList<>();
    private JSONObject apkInfo = new JSONObject().put("versionCode", "1").put("version", "1.0").put("released", true)
        .put("urgent", false).put("min_version_code", "0").put("notes", "");
    private byte[] apk = smallApk();
    private final Map<String, Integer> sequences = new HashMap<>();
    private long nextMessageId = 1;
    private final Account support;
    private final Invite supportInvite;
    Broker broker;

    StubServer() {
        support = newAccount("calvenix-support", Data.hex(64));
        supportInvite = newInvite(support, "0", null);
        supportInvite.contactName = "calvenix Support";
        String table = System.getenv().getOrDefault("CALVENIX_GEO", "");
        for (String pair : table.split(",")) if (pair.contains("=")) geo.put(pair.split("=")[0].trim(), pair.split("=")[1].trim());
    }

    public static void main(String[] args) throws Exception {
        String host = System.getenv().getOrDefault("CALVENIX_STUB_HOST", "127.0.0.1");
        int port = Integer.parseInt(System.getenv().getOrDefault("CALVENIX_STUB_PORT", "8787"));
        StubServer s = new StubServer();
        try {
            s.broker = new Broker(System.getenv().getOrDefault("CALVENIX_MQTT_URL", "tcp://127.0.0.1:1883"), s::onCallSignal);
        } catch (Exception e) {
            System.err.println("MQTT broker not reached, pushes are off: " + e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", s::exchange);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("server stand-in on http://" + host + ":" + port);
    }

    private void exchange(HttpExchange ex) {
        Res res;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            Map<String, String> query = new HashMap<>();
            String rq = ex.getRequestURI().getRawQuery();
            if (rq != null) for (String p : rq.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0) query.put(dec(p.substring(0, eq)), dec(p.substring(eq + 1)));
            }
            JSONObject body = new JSONObject();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.contains("json") && raw.length > 0) body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            Req req = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath(), query, raw, body, bearer,
                ex.getRemoteAddress().getAddress().getHostAddress(), ex.getRequestHeaders().getFirst("Host"));
            synchronized (this) { res = route(req); }
        } catch (Fail f) {
            res = Res.json(f.code, new JSONObject().put("success", false).put("error_code", f.errorCode)
                .put("error_desc", f.getMessage()).put("error", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.json(500, new JSONObject().put("success", false).put("error_code", "ERR_INTERNAL_SERVER").put("error_desc", String.valueOf(e)));
        }
        try (ex) {
            ex.getResponseHeaders().add("Content-Type", res.type());
            boolean head = "HEAD".equals(ex.getRequestMethod());
            if (head) ex.getResponseHeaders().add("Content-Length", String.valueOf(res.bytes().length));
            ex.sendResponseHeaders(res.code(), head || res.bytes().length == 0 ? -1 : res.bytes().length);
            if (!head) ex.getResponseBody().write(res.bytes());
        } catch (Exception e) {
            System.err.println("answer not sent: " + e);
        }
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private Res route(Req r) {
        String m = r.method(), p = r.path();
        if (p.startsWith("/files/") || p.startsWith("/api/files/")) return downloadFile(r, p.substring(p.lastIndexOf('/') + 1));
        return switch (m + " " + p) {
            case "GET /calvenix-users/check" -> ok(new JSONObject().put("available", byName(r.q("username")) == null && r.q("username") != null));
            case "POST /calvenix-users" -> register(r);
            case "PUT /calvenix-users" -> updateAccount(r);
            case "POST /calvenix-users/login" -> login(r);
            case "POST /calvenix-users/verify-token" -> ok(me(r).auth(token(r)));
            case "POST /calvenix-users/verify-hash" -> ok(success().put("verify_encrypt_hash", Data.orNull(checkPassword(r).verifyEncryptHash)));
            case "POST /calvenix-users/change-password" -> changePassword(r);
            case "POST /calvenix-users/delete-account" -> deleteAccount(r, false);
            case "POST /calvenix-users/panic-destroy" -> deleteAccount(r, true);
            case "GET /calvenix-users/devices" -> listDevices(r);
            case "DELETE /calvenix-users/devices" -> revokeDevice(r);
            case "POST /invites" -> createInvite(r);
            case "PUT /invites" -> updateInvite(r);
            case "GET /invites" -> getInvites(r);
            case "POST /invites/activate" -> activate(r);
            case "GET /contacts" -> getContacts(r);
            case "PUT /contacts" -> updateContact(r);
            case "DELETE /contacts" -> deleteContact(r);
            case "POST /contacts/report" -> report(r);
            case "POST /groups" -> createGroup(r);
            case "GET /presence" -> getPresence(r);
            case "PUT /presence" -> setPresence(r);
            case "PUT /calls" -> updateCall(r);
            case "GET /messages" -> getMessages(r);
            case "POST /messages" -> sendMessage(r);
            case "PUT /messages" -> updateMessage(r);
            case "DELETE /messages" -> deleteMessage(r);
            case "POST /messages/read" -> markRead(r);
            case "POST /messages/clear" -> clearChat(r);
            case "POST /files" -> uploadFile(r);
            case "GET /securebox" -> listItems(r);
            case "POST /securebox", "PUT /securebox", "DELETE /securebox" -> saveItem(r);
            case "POST /securebox/copy-file" -> copyFileToBox(r);
            case "GET /support" -> supportInfo(r);
            case "GET /download/apk-info.json", "HEAD /download/apk-info.json" -> ok(apkInfo(r));
            case "PUT /download/apk-info.json" -> publishRelease(r);
            case "GET /download/app.apk", "HEAD /download/app.apk" -> new Res(200, "application/vnd.android.package-archive", apk);
            case "PUT /download/app.apk" -> { apk = r.raw(); yield ok(success()); }
            case "GET /api/geo" -> ok(new JSONObject().put("ip", r.ip()).put("country", geo.getOrDefault(r.ip(), "")));
            case "PUT /api/geo" -> { geo.put(r.body().getString("ip"), r.body().getString("country")); yield ok(success()); }
            case "POST /api/debug-logs" -> debugLog(r);
            default -> throw new Fail(404, "ERR_NOT_FOUND", "No route " + m + " " + p);
        };
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private int next(String kind) { return sequences.merge(kind, 1, Integer::sum); }

    private static Res ok(Object json) { return Res.json(200, json); }

    private static JSONObject success() { return new JSONObject().put("success", true); }

    private static String str(JSONObject o, String key) { return o.has(key) && !o.isNull(key) ? o.get(key).toString() : null; }

    private static Integer num(JSONObject o, String key) { return o.has(key) && !o.isNull(key) ? o.getInt(key) : null; }

    private static int intQ(Req r, String name, int dflt) { return r.q(name) == null ? dflt : Integer.parseInt(r.q(name)); }

    private String token(Req r) {
        String t = r.bearer() != null ? r.bearer() : str(r.body(), "tokenuuid");
        return t != null ? t : r.q("tokenuuid");
    }

    /** The account behind the request's token; a revoked or unknown token gets 401. */
    private Account me(Req r) {
        Device d = devices.get(Objects.requireNonNullElse(token(r), ""));
        Account a = d == null || d.revoked ? null : accounts.get(d.accountId);
        if (a == null) throw new Fail(401, "ERR_UNAUTHORIZED", "Invalid or expired token");
        d.lastActive = Data.now();
        return a;
    }

    private Account byName(String name) {
        return accounts.values().stream().filter(a -> a.username.equalsIgnoreCase(String.valueOf(name))).findFirst().orElse(null);
    }

    private Account newAccount(String username, String passwordHash) {
        Account a = new Account();
        a.id = next("account");
        a.username = username;
        a.passwordHash = passwordHash;
        accounts.put(a.id, a);
        return a;
    }

    private Device newDevice(Account a, JSONObject b) {
        Device d = new Device();
        d.accountId = a.id;
        d.type = str(b, "device_type");
        d.uid = str(b, "device_uid");
        d.os = str(b, "os");
        d.osVersion = str(b, "os_version");
        devices.put(d.token, d);
        return d;
    }

    private Account checkPassword(Req r) {
        Account a = byName(str(r.body(), "username"));
        if (a == null || !a.passwordHash.equals(str(r.body(), "password_hash")))
            throw new Fail(401, "ERR_WRONG_PASSWORD", "[LOG_ERR_WRONG_PW]");
        return a;
    }

    private Contact ownContact(Account me, Integer id) {
        Contact c = id == null ? null : contacts.get(id);
        if (c == null || c.ownerId != me.id) throw new Fail(404, "ERR_NOT_FOUND", "Contact not found");
        return c;
    }

    private Set<Integer> members(String room) {
        return contacts.values().stream().filter(c -> c.room.equals(room)).map(c -> c.ownerId).collect(Collectors.toSet());
    }

    private void requireMember(Account me, String room) {
        if (room == null || !members(room).contains(me.id)) throw new Fail(403, "ERR_NOT_MEMBER", "Not a member of this room");
    }

    private Message ownMessage(Account me, long id) {
        Message msg = messages.get(id);
        if (msg == null || !members(msg.room).contains(me.id)) throw new Fail(404, "ERR_NOT_FOUND", "Message not found");
        return msg;
    }

    private void push(String topic, JSONObject payload) { if (broker != null) broker.publish(topic, payload); }

    private void control(int profileId, JSONObject payload) { if (broker != null) broker.control(profileId, payload); }

    // ── accounts ────────────────────────────────────────────────────────────

    private Res register(Req r) {
        JSONObject b = r.body();
        String name = str(b, "username"), hash = str(b, "password_hash");
        if (name == null || name.isBlank() || hash == null) throw new Fail(400, "ERR_MISSING_FIELDS", "username and password_hash are needed");
        if (byName(name) != null) throw new Fail(409, "ERR_TAKEN", "[REG_ERR_TAKEN]");
        Account a = newAccount(name.trim(), hash);
        a.contactHash = str(b, "contact_hash");
        a.verificationMode = str(b, "verification_mode");
        a.fcmToken = str(b, "fcm_token");
        a.cryptophraseHalfHash = str(b, "cryptophrase_half_hash");
        a.cryptophraseHashFull = str(b, "cryptophrase_hash_full");
        a.verifyEncryptHash = str(b, "verify_encrypt_hash");
        return Res.json(201, a.auth(newDevice(a, b).token));
    }

    private Res login(Req r) {
        Account a = checkPassword(r);
        return ok(a.auth(newDevice(a, r.body()).token));
    }

    private Res updateAccount(Req r) {
        Account a = me(r);
        JSONObject b = r.body();
        String name = str(b, "new_username");
        if (name != null) {
            Account other = byName(name);
            if (name.isBlank() || (other != null && other != a)) throw new Fail(409, "ERR_TAKEN", "Username is taken");
            a.username = name.trim();
            contacts.values().stream().filter(c -> c.toProfileId == a.id).forEach(c -> c.toUsername = a.username);
        }
        if (b.has("invite_default_name_mode")) a.inviteNameMode = str(b, "invite_default_name_mode");
        if (b.has("invite_default_name_custom")) a.inviteNameCustom = str(b, "invite_default_name_custom");
        if (b.has("invite_default_photo_mode")) a.invitePhotoMode = str(b, "invite_default_photo_mode");
        if (b.has("invite_default_avatar_index")) a.inviteAvatarIndex = num(b, "invite_default_avatar_index");
        a.protPhotos = b.optBoolean("protector_clear_meta_data_photos", a.protPhotos);
        a.protDocs = b.optBoolean("protector_clear_meta_data_documents", a.protDocs);
        a.protUrl = b.optBoolean("protector_deactivate_url", a.protUrl);
        a.protCapture = b.optBoolean("protector_screen_capture_protection", a.protCapture);
        return ok(success());
    }

    private Res changePassword(Req r) {
        Account a = me(r);
        if (!a.passwordHash.equals(str(r.body(), "current_password_hash")))
            throw new Fail(403, "ERR_WRONG_PASSWORD", "Current password is wrong");
        String next = str(r.body(), "new_password_hash");
        if (next == null || next.isEmpty()) throw new Fail(400, "ERR_MISSING_FIELDS", "new_password_hash is needed");
        a.passwordHash = next;
        return ok(a.auth(token(r)));
    }

    /** delete-account checks the password; panic-destroy doesn't, and tells the account's other devices to wipe. */
    private Res deleteAccount(Req r, boolean panic) {
        Account a = me(r);
        if (!panic && !a.passwordHash.equals(str(r.body(), "password_hash")))
            throw new Fail(403, "ERR_WRONG_PASSWORD", "Password is wrong");
        if (panic && !Objects.equals(num(r.body(), "profileid"), a.id)) throw new Fail(403, "ERR_FORBIDDEN", "Profile does not match the token");
        devices.values().removeIf(d -> d.accountId == a.id);
        invites.values().removeIf(i -> i.ownerId == a.id);
        contacts.values().removeIf(c -> c.ownerId == a.id);
        items.values().removeIf(i -> i.ownerId == a.id);
        accounts.remove(a.id);
        presence.remove(a.id);
        control(a.id, new JSONObject().put("action", panic ? "remote_wipe" : "invalidate_sessions"));
        return ok(success());
    }

    private Res listDevices(Req r) {
        Account a = me(r);
        String mine = token(r);
        JSONArray arr = new JSONArray();
        devices.values().stream().filter(d -> d.accountId == a.id && !d.revoked)
            .sorted(Comparator.comparing((Device d) -> d.created)).forEach(d -> arr.put(d.json(d.token.equals(mine))));
        return ok(success().put("devices", arr));
    }

    private Res revokeDevice(Req r) {
        Account a = me(r);
        Device d = devices.values().stream().filter(x -> x.accountId == a.id && x.id.equals(r.q("device_id"))).findFirst()
            .orElseThrow(() -> new Fail(404, "ERR_NOT_FOUND", "Device not found"));
        d.revoked = true;
        return ok(success());
    }

    // ── invites ─────────────────────────────────────────────────────────────

    private Invite newInvite(Account owner, String expireAfterNum, Integer maxUsers) {
        Invite i = new Invite();
        i.id = next("invite");
        i.ownerId = owner.id;
        i.expireAfterNum = expireAfterNum;
        i.maxUsers = maxUsers == null || maxUsers < 0 ? null : maxUsers;
        String code;
        do code = Data.hex(8).toUpperCase(); while (byCode(code) != null);
        i.code = code;
        invites.put(i.id, i);
        return i;
    }

    private Invite byCode(String code) {
        return invites.values().stream().filter(i -> i.code.equalsIgnoreCase(code) && !"Deleted".equals(i.status)).findFirst().orElse(null);
    }

    private void applyInvite(Invite i, JSONObject b) {
        if (b.has("expire_after_num")) { i.expireAfterNum = str(b, "expire_after_num"); i.expireAfterDateTime = null; }
        if (b.has("expire_after_date_time")) i.expireAfterDateTime = str(b, "expire_after_date_time");
        if (b.has("max_users")) i.maxUsers = num(b, "max_users") == null || num(b, "max_users") < 0 ? null : num(b, "max_users");
        if (b.has("contact_name")) i.contactName = str(b, "contact_name");
        if (b.has("sending_date_time")) i.sendingDateTime = str(b, "sending_date_time");
        if (b.has("sending_by")) i.sendingBy = str(b, "sending_by");
        if (b.has("image_qr_file_url")) i.imageQr = str(b, "image_qr_file_url");
        if (b.has("contact_name_mode")) i.contactNameMode = str(b, "contact_name_mode");
        if (b.has("name_mode")) i.nameMode = str(b, "name_mode");
        if (b.has("name_custom")) i.nameCustom = str(b, "name_custom");
        if (b.has("photo_mode")) i.photoMode = str(b, "photo_mode");
        if (b.has("avatar_index")) i.avatarIndex = b.optInt("avatar_index", 0);
        if (b.has("status")) i.status = str(b, "status");
    }

    private Res createInvite(Req r) {
        Account a = me(r);
        JSONObject b = r.body();
        Invite i = newInvite(a, b.optString("expire_after_num", "30"), null);
        i.ip = r.ip();
        i.nameMode = a.inviteNameMode;
        i.nameCustom = a.inviteNameCustom;
        i.photoMode = a.invitePhotoMode;
        i.avatarIndex = a.inviteAvatarIndex == null ? 0 : a.inviteAvatarIndex;
        applyInvite(i, b);
        return ok(success().put("invite", i.json()));
    }

    private Res updateInvite(Req r) {
        Account a = me(r);
        Invite i = invites.get(num(r.body(), "id"));
        if (i == null || i.ownerId != a.id || "Deleted".equals(i.status)) throw new Fail(404, "ERR_NOT_FOUND", "Invite not found");
        applyInvite(i, r.body());
        return ok(success().put("invite", i.json()));
    }

    private Res getInvites(Req r) {
        if (r.q("code") != null) {
            Invite i = byCode(r.q("code"));
            return ok(i == null ? new JSONArray() : new JSONArray().put(i.json()));
        }
        Account a = me(r);
        if (r.q("profile_id") != null && intQ(r, "profile_id", 0) != a.id) throw new Fail(403, "ERR_FORBIDDEN", "Profile does not match the token");
        JSONArray arr = new JSONArray();
        invites.values().stream().filter(i -> i.ownerId == a.id && !"Deleted".equals(i.status))
            .sorted(Comparator.comparingInt((Invite i) -> i.id).reversed()).limit(intQ(r, "limit", 50)).forEach(i -> arr.put(i.json()));
        return ok(arr);
    }

    private Contact newContact(Account owner, Account to, String room, String masterKey, Invite invite, boolean creator, String name) {
        Contact c = new Contact();
        c.id = next("contact");
        c.ownerId = owner.id;
        c.toProfileId = to == null ? 0 : to.id;
        c.toUsername = to == null ? null : to.username;
        c.room = room;
        c.masterKey = masterKey;
        c.creator = creator;
        c.displayName = name;
        if (invite != null) { c.inviteId = invite.id; c.inviteCode = invite.code; }
        contacts.put(c.id, c);
        return c;
    }

    /** Redeems an invite: a shared room with a new master key and a contact row on each side. */
    private Res activate(Req r) {
        Device d = devices.get(Objects.requireNonNullElse(token(r), ""));
        if (d == null || d.revoked || !accounts.containsKey(d.accountId)) throw new Fail(401, "ERR_UNAUTHORIZED", "Not logged in");
        Account me = accounts.get(d.accountId);
        String code = str(r.body(), "code");
        if (code == null || code.isBlank()) throw new Fail(400, "ERR_MISSING_CODE", "Missing code");
        Invite i = byCode(code.trim());
        if (i == null) throw new Fail(404, "ERR_NOT_FOUND", "Invite code not found");
        Account creator = accounts.get(i.ownerId);
        if (creator == null) throw new Fail(410, "ERR_CREATOR_INVALID", "The invite creator's account is no longer valid");
        if (creator.id == me.id) throw new Fail(400, "ERR_SELF_INVITE", "You cannot activate your own invite");
        if ("Expired".equals(i.currentStatus())) throw new Fail(410, "ERR_EXPIRED", "This invite has expired");
        if (i.maxUsers != null && i.activations >= i.maxUsers) throw new Fail(409, "ERR_MAX_ACTIVATIONS", "This invite has reached its maximum activations");
        boolean already = contacts.values().stream().anyMatch(c -> c.ownerId == me.id && c.toProfileId == creator.id && "private".equals(c.type));
        if (already) throw new Fail(409, "ERR_ALREADY_CONTACTS", "You are already contacts");
        String room = "r-" + Data.hex(24), key = Data.hex(64);
        String creatorName = "custom".equals(i.nameMode) && i.nameCustom != null ? i.nameCustom : creator.username;
        String myName = "theirs".equals(i.contactNameMode) || i.contactName == null ? me.username : i.contactName;
        Contact mine = newContact(me, creator, room, key, i, false, creatorName);
        mine.photoUrl = creator.profilePhotoUrl;
        Contact theirs = newContact(creator, me, room, key, i, true, myName);
        theirs.photoUrl = me.profilePhotoUrl;
        i.activations++;
        if (i.maxUsers != null && i.activations >= i.maxUsers) i.status = "Used";
        return ok(success().put("contact", contactJson(mine)).put("creatorContact", contactJson(theirs)));
    }

    private Res supportInfo(Req r) {
        Account a = me(r);
        boolean linked = contacts.values().stream().anyMatch(c -> c.ownerId == a.id && c.toProfileId == support.id);
        return ok(new JSONObject().put("configured", true).put("inviteCode", supportInvite.code).put("profileId", support.id)
            .put("displayName", "calvenix Support").put("email", "support@helpdesk.example").put("connected", linked));
    }

    // ── contacts ────────────────────────────────────────────────────────────

    private JSONObject contactJson(Contact c) {
        List<Message> visible = visibleMessages(c.room, c.ownerId);
        Message last = visible.isEmpty() ? null : visible.get(visible.size() - 1);
        Long read = readMarks.getOrDefault(c.room, Map.of()).get(c.ownerId);
        long unread = visible.stream().filter(m -> m.senderId != c.ownerId && (read == null || m.id > read)).count();
        Account to = accounts.get(c.toProfileId);
        return new JSONObject().put("id", c.id).put("contactGuid", c.guid).put("createDateTime", c.created).put("profileId", c.ownerId)
            .put("toProfileId", c.toProfileId).put("inviteId", Data.orNull(c.inviteId)).put("inviteCode", Data.orNull(c.inviteCode))
            .put("isCreator", c.creator).put("room", c.room).put("masterKey", c.masterKey).put("displayName", Data.orNull(c.displayName))
            .put("toUsername", Data.orNull(to == null ? c.toUsername : to.username)).put("contactPhotoUrl", Data.orNull(c.photoUrl))
            .put("contactType", c.type).put("statusCode", c.status).put("muteNotifications", c.muteNotifications)
            .put("autoClearMode", c.autoClearMode).put("autoClearAfter", c.autoClearAfter).put("autoClearTrigger", c.autoClearTrigger)
            .put("unreadCount", unread).put("lastReadMessageId", Data.orNull(read)).put("encryptedContactData", Data.orNull(c.encryptedContactData))
            .put("lastMessageBody", Data.orNull(last == null ? null : last.body)).put("lastMessageSenderId", Data.orNull(last == null ? null : last.senderId))
            .put("lastMessageAt", Data.orNull(last == null ? null : last.created)).put("lastMessageType", Data.orNull(last == null ? null : last.type))
            .put("lastMessageSenderName", Data.orNull(last == null ? null : last.senderUsername))
            .put("autoDeleteSeconds", Data.orNull(c.autoDeleteSeconds)).put("groupName", Data.orNull(c.groupName))
            .put("groupMemberCount", "group".equals(c.type) ? members(c.room).size() : 0);
    }

    private Res getContacts(Req r) {
        Account a = me(r);
        if (r.q("profile_id") != null && intQ(r, "profile_id", 0) != a.id) throw new Fail(403, "ERR_FORBIDDEN", "Profile does not match the token");
        List<Contact> mine = contacts.values().stream().filter(c -> c.ownerId == a.id).toList();
        int offset = intQ(r, "offset", 0), limit = intQ(r, "limit", 50);
        JSONArray page = new JSONArray();
        mine.stream().skip(offset).limit(limit).forEach(c -> page.put(contactJson(c)));
        return ok(new JSONObject().put("contacts", page).put("hasMore", offset + page.length() < mine.size()).put("total", mine.size()));
    }

    private Res updateContact(Req r) {
        Account a = me(r);
        JSONObject b = r.body();
        Contact c = ownContact(a, num(b, "id"));
        if (b.has("blocked")) c.status = b.getBoolean("blocked") ? "B" : "A";
        if (b.has("mute_notifications")) c.muteNotifications = b.getBoolean("mute_notifications");
        if (b.has("auto_delete_seconds")) c.autoDeleteSeconds = num(b, "auto_delete_seconds");
        if (b.has("auto_clear_mode")) c.autoClearMode = b.optString("auto_clear_mode", "none");
        if (b.has("encrypted_contact_data")) c.encryptedContactData = str(b, "encrypted_contact_data");
        return ok(success().put("contact", contactJson(c)));
    }

    private Res deleteContact(Req r) {
        Contact c = ownContact(me(r), intQ(r, "id", -1));
        contacts.remove(c.id);
        return ok(success());
    }

    private Res report(Req r) {
        Account a = me(r);
        Contact c = ownContact(a, num(r.body(), "contact_id"));
        reports.add(new JSONObject(r.body().toString()).put("reporter", a.id).put("reported", c.toProfileId).put("at", Data.now()));
        return ok(success());
    }

    private Res createGroup(Req r) {
        Account a = me(r);
        JSONObject b = r.body();
        String name = str(b, "group_name"), key = str(b, "master_key");
        if (name == null || name.isBlank() || key == null) throw new Fail(400, "ERR_MISSING_FIELDS", "group_name and master_key are needed");
        String room = "g-" + Data.hex(24);
        Contact own = newContact(a, null, room, key, null, true, name);
        JSONArray ids = b.optJSONArray("member_ids");
        for (int k = 0; ids != null && k < ids.length(); k++) {
            Account m = accounts.get(ids.getInt(k));
            if (m != null && m.id != a.id) newContact(m, a, room, key, null, false, name);
        }
        contacts.values().stream().filter(c -> c.room.equals(room)).forEach(c -> { c.type = "group"; c.groupName = name; });
        return ok(success().put("contact", contactJson(own)).put("room", room));
    }

    private Res getPresence(Req r) {
        me(r);
        JSONObject out = new JSONObject();
        for (String id : Objects.requireNonNullElse(r.q("ids"), "").split(",")) {
            if (id.isBlank()) continue;
            out.put(id.trim(), presence.getOrDefault(Integer.parseInt(id.trim()), new JSONObject().put("online", false).put("lastSeen", JSONObject.NULL)));
        }
        return ok(new JSONObject().put("presence", out));
    }

    private Res setPresence(Req r) {
        Account a = me(r);
        presence.put(a.id, new JSONObject().put("online", r.body().optBoolean("online", false)).put("lastSeen", Data.now()));
        return ok(success());
    }

    // ── calls ───────────────────────────────────────────────────────────────

    /** A call invite or offer that an app published: the server records the call it starts. */
    private synchronized void onCallSignal(String topic, JSONObject s) {
        String[] parts = topic.split("/");
        int id = s.optInt("call_id", s.optInt("callId", 0));
        if (parts.length != 3 || id == 0) return;
        Call c = calls.computeIfAbsent(id, k -> new Call());
        c.id = id;
        c.room = parts[1];
        c.callerId = s.optInt("caller_id", s.optInt("senderId", c.callerId));
        c.type = s.optString("call_type", s.optString("callType", c.type));
        if (parts[2].equals("invite") && "ringing".equals(c.status)) timers.schedule(() -> ringTimeout(id), ringSeconds, TimeUnit.SECONDS);
    }

    /** A call still ringing after [ringSeconds] is missed: both sides hear of it on call/<room>/timeout. */
    private synchronized void ringTimeout(int id) {
        Call c = calls.get(id);
        if (c == null || !"ringing".equals(c.status)) return;
        c.status = "missed";
        c.ended = Data.now();
        broker.publish("call/" + c.room + "/timeout", new JSONObject().put("callId", c.id));
    }

    private Res updateCall(Req r) {
        Account a = r.bearer() == null ? null : me(r);
        Integer id = num(r.body(), "id");
        String action = str(r.body(), "action");
        if (id == null || action == null) throw new Fail(400, "ERR_MISSING_FIELDS", "id and action are needed");
        Call c = calls.computeIfAbsent(id, k -> new Call());
        c.id = id;
        if (a != null && c.room != null) requireMember(a, c.room);
        c.actions.put(a == null ? 0 : a.id, action);
        switch (action) {
            case "answer" -> c.status = "answered";
            case "reject", "end" -> {
                boolean wasRinging = "ringing".equals(c.status);
                c.status = "reject".equals(action) ? "rejected" : wasRinging ? "missed" : "ended";
                c.ended = Data.now();
                if (c.room != null) for (int pid : members(c.room)) if (a == null || pid != a.id)
                    control(pid, new JSONObject().put("action", "call_ended").put("call_id", c.id).put("room", c.room).put("reason", c.status));
            }
            default -> throw new Fail(400, "ERR_BAD_ACTION", "Unknown call action " + action);
        }
        return ok(success().put("status", c.status));
    }

    // ── messages ────────────────────────────────────────────────────────────

    /** The room's messages that [viewer] still sees, oldest first; expired auto-delete messages are dropped. */
    private List<Message> visibleMessages(String room, int viewer) {
        long nowMs = System.currentTimeMillis();
        messages.values().removeIf(m -> m.expiresAtMs > 0 && m.expiresAtMs < nowMs);
        long cleared = clearedUpTo.getOrDefault(room, Map.of()).getOrDefault(viewer, 0L);
        return messages.values().stream().filter(m -> m.room.equals(room) && m.id > cleared).toList();
    }

    private Res getMessages(Req r) {
        Account a = me(r);
        String room = r.q("room");
        requireMember(a, room);
        long before = r.q("before") == null ? Long.MAX_VALUE : Long.parseLong(r.q("before"));
        List<Message> all = visibleMessages(room, a.id).stream().filter(m -> m.id < before).toList();
        JSONArray arr = new JSONArray();
        int limit = intQ(r, "limit", 50);
        for (int k = all.size() - 1; k >= 0 && arr.length() < limit; k--) arr.put(all.get(k).json(a.id));
        JSONObject reads = new JSONObject();
        readMarks.getOrDefault(room, Map.of()).forEach((pid, id) -> reads.put(String.valueOf(pid), id));
        return ok(success().put("messages", arr).put("readStatus", reads).put("hasMore", all.size() > arr.length()));
    }

    private Res sendMessage(Req r) {
        Account a = me(r);
        JSONObject b = r.body();
        String room = str(b, "room");
        requireMember(a, room);
        List<Contact> rows = contacts.values().stream().filter(c -> c.room.equals(room)).toList();
        if (rows.stream().anyMatch(c -> "private".equals(c.type) && "B".equals(c.status))) throw new Fail(403, "ERR_BLOCKED", "This contact is blocked");
        Message m = new Message();
        m.id = nextMessageId++;
        m.room = room;
        m.senderId = a.id;
        m.senderUsername = a.username;
        m.type = b.optString("message_type", "text");
        m.body = b.optString("body", "");
        m.replyToId = b.has("reply_to_id") && !b.isNull("reply_to_id") ? b.getLong("reply_to_id") : null;
        int ttl = rows.stream().map(c -> c.autoDeleteSeconds).filter(s -> s != null && s > 0).mapToInt(Integer::intValue).min().orElse(0);
        if (ttl > 0) m.expiresAtMs = System.currentTimeMillis() + ttl * 1000L;
        messages.put(m.id, m);
        push("room/" + room + "/message", m.json(null));
        return ok(success().put("message", m.json(a.id)));
    }

    private Res updateMessage(Req r) {
        Account a = me(r);
        JSONObject b = r.body();
        Message m = ownMessage(a, b.getLong("id"));
        if (b.has("user_status")) m.userStatus.put(a.id, b.getString("user_status"));
        if (b.has("extra_data")) m.extraData = str(b, "extra_data");
        if (b.has("starred")) { if (b.getBoolean("starred")) m.starredBy.add(a.id); else m.starredBy.remove(a.id); }
        if (b.has("reaction")) {
            String emoji = b.getString("reaction"), action = b.optString("reaction_action", "add");
            Set<Integer> who = m.reactions.computeIfAbsent(emoji, k -> new HashSet<>());
            if ("remove".equals(action)) who.remove(a.id); else who.add(a.id);
            if (who.isEmpty()) m.reactions.remove(emoji);
            push("room/" + m.room + "/reaction", new JSONObject().put("messageId", m.id).put("profileId", a.id).put("emoji", emoji).put("action", action));
        }
        return ok(success().put("message", m.json(a.id)));
    }

    /** Delete for everyone (?id=): only the sender may, and the message goes for every reader. */
    private Res deleteMessage(Req r) {
        Account a = me(r);
        Message m = ownMessage(a, Long.parseLong(r.q("id")));
        if (m.senderId != a.id) throw new Fail(403, "ERR_FORBIDDEN", "Only the sender can delete this message for everyone");
        messages.remove(m.id);
        return ok(success());
    }

    private Res markRead(Req r) {
        Account a = me(r);
        String room = str(r.body(), "room");
        requireMember(a, room);
        long id = r.body().getLong("last_read_message_id");
        Map<Integer, Long> marks = readMarks.computeIfAbsent(room, k -> new HashMap<>());
        if (id > marks.getOrDefault(a.id, 0L)) {
            marks.put(a.id, id);
            push("room/" + room + "/read", new JSONObject().put("profileId", a.id).put("lastReadMessageId", id));
        }
        return ok(success());
    }

    /** "me" hides the room's messages so far from the caller; "everyone" deletes them; "mine_everyone" deletes the caller's own. */
    private Res clearChat(Req r) {
        Account a = me(r);
        String room = str(r.body(), "room"), type = r.body().optString("type", "me");
        requireMember(a, room);
        switch (type) {
            case "me" -> clearedUpTo.computeIfAbsent(room, k -> new HashMap<>()).put(a.id, nextMessageId - 1);
            case "everyone" -> messages.values().removeIf(m -> m.room.equals(room));
            case "mine_everyone" -> messages.values().removeIf(m -> m.room.equals(room) && m.senderId == a.id);
            default -> throw new Fail(400, "ERR_BAD_TYPE", "Unknown clear type " + type);
        }
        return ok(success());
    }

    // ── files and SecureBox ─────────────────────────────────────────────────

    private Res uploadFile(Req r) {
        me(r);
        if (r.raw().length == 0) throw new Fail(400, "ERR_EMPTY", "No bytes");
        String id = Data.hex(32);
        files.put(id, r.raw());
        return ok(success().put("id", id).put("url", "/api/files/" + id).put("size", r.raw().length));
    }

    private Res downloadFile(Req r, String id) {
        me(r);
        byte[] bytes = files.get(id);
        if (bytes == null) throw new Fail(404, "ERR_NOT_FOUND", "File not found");
        return new Res(200, "application/octet-stream", bytes);
    }

    private Res listItems(Req r) {
        Account a = me(r);
        String cat = r.q("category");
        JSONArray arr = new JSONArray();
        items.values().stream().filter(i -> i.ownerId == a.id && (cat == null || cat.equals(i.category))).forEach(i -> arr.put(i.json()));
        return ok(success().put("items", arr));
    }

    /** POST saves a new item, PUT edits one ({id, ...}), DELETE (?id=) removes one. */
    private Res saveItem(Req r) {
        Account a = me(r);
        JSONObject b = r.body();
        Item i;
        if ("POST".equals(r.method())) {
            i = new Item();
            i.id = next("item");
            i.ownerId = a.id;
            items.put(i.id, i);
        } else {
            Integer id = "DELETE".equals(r.method()) ? Integer.valueOf(intQ(r, "id", -1)) : num(b, "id");
            i = items.get(id);
            if (i == null || i.ownerId != a.id) throw new Fail(404, "ERR_NOT_FOUND", "Item not found");
            if ("DELETE".equals(r.method())) { items.remove(i.id); if (i.fileId != null) files.remove(i.fileId); return ok(success()); }
            i.modified = Data.now();
        }
        if (b.has("category")) i.category = str(b, "category");
        if (b.has("encrypted_data")) i.encryptedData = str(b, "encrypted_data");
        if (b.has("file_id")) i.fileId = str(b, "file_id");
        if (b.has("size")) i.size = b.getLong("size");
        return ok(success().put("item", i.json()));
    }

    private Res copyFileToBox(Req r) {
        Account a = me(r);
        JSONObject b = r.body();
        byte[] src = files.get(str(b, "source_file_id"));
        if (src == null) throw new Fail(404, "ERR_NOT_FOUND", "Source file not found");
        Item i = new Item();
        i.id = next("item");
        i.ownerId = a.id;
        i.category = str(b, "category");
        i.encryptedData = str(b, "encrypted_data");
        i.size = b.optLong("size", src.length);
        i.fileId = Data.hex(32);
        files.put(i.fileId, src.clone());
        items.put(i.id, i);
        return ok(success().put("item", i.json()));
    }

    // ── update manifest, debug logs ─────────────────────────────────────────

    private JSONObject apkInfo(Req r) {
        JSONObject info = new JSONObject(apkInfo.toString());
        if (!info.has("apkUrl")) info.put("apkUrl", "http://" + r.host() + "/download/app.apk");
        return info;
    }

    /** Publishes a new manifest and tells every account, over its control topic, to check for the update. */
    private Res publishRelease(Req r) {
        apkInfo = r.body();
        for (int id : accounts.keySet()) control(id, new JSONObject().put("action", "app_update"));
        return ok(success());
    }

    private Res debugLog(Req r) {
        Account a = me(r);
        debugLogs.add(new JSONObject(r.body().toString()).put("profile_id", a.id).put("received_at", Data.now()));
        return ok(success().put("stored", debugLogs.stream().filter(l -> l.getInt("profile_id") == a.id).count()));
    }

    /** A small APK-shaped zip, so the update download gets real bytes until a release is PUT. */
    private static byte[] smallApk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write(("Manifest-Version: 1.0\nCreated-By: server stand-in " + Instant.now() + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
