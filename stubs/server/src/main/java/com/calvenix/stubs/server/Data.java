// Stand-in for the app's server (not part of the app): the records it keeps in memory, written in
// the JSON shapes that com.calvenix.network's parsers and models read.
package com.calvenix.stubs.server;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the server's records in memory as mutable objects whose fields get defaults when they are
 * created, and turns them into org.json objects; a missing optional value is written as
 * JSONObject.NULL by orNull. Timestamps are ISO-8601 strings cut to milliseconds, and ids, tokens
 * and codes come from SecureRandom hex or random UUIDs. An invite finds its expiry from its
 * explicit date, or else from its creation time plus expireAfterNum days, and it reports "Expired"
 * only while its stored status is still "Waiting" after that moment. A message's JSON depends on
 * the viewer: it carries that viewer's own status, which defaults to "visible", and whether that
 * viewer starred it.
 */
final class Data {
    private Data() {}

    static final SecureRandom RANDOM = new SecureRandom();

    static String now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(); }

    static String hex(int chars) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars; i++) sb.append("0123456789abcdef".charAt(RANDOM.nextInt(16)));
        return sb.toString();
    }

    static Object orNull(Object v) { return v == null ? JSONObject.NULL : v; }

    static final class Account {
        int id;
        String username, passwordHash, contactHash, verificationMode, fcmToken;
        String cryptophraseHalfHash, cryptophraseHashFull, verifyEncryptHash, created = now();
        String inviteNameMode = "nick", inviteNameCustom, invitePhotoMode = "profile", profilePhotoUrl;
        Integer inviteAvatarIndex;
        boolean protPhotos = true, protDocs = true, protUrl = true, protCapture = true;

        /** The auth answer (CalvenixAuthResponse) for this account and one of its device tokens. */
        JSONObject auth(String token) {
            return new JSONObject().put("success", true).put("tokenuuid", token).put("profileid", id)
                .put("username", username).put("cryptophrase_half_hash", orNull(cryptophraseHalfHash))
                .put("invite_default_name_mode", inviteNameMode).put("invite_default_name_custom", orNull(inviteNameCustom))
                .put("invite_default_photo_mode", invitePhotoMode).put("invite_default_avatar_index", orNull(inviteAvatarIndex))
                .put("protector_clear_meta_data_photos", protPhotos).put("protector_clear_meta_data_documents", protDocs)
                .put("protector_deactivate_url", protUrl).put("protector_screen_capture_protection", protCapture)
                .put("profile_photo_url", orNull(profilePhotoUrl));
        }
    }

    static final class Device {
        String id = hex(16), token = java.util.UUID.randomUUID().toString();
        int accountId;
        String type, uid, os, osVersion, created = now(), lastActive = created;
        String expiry = Instant.now().plus(365, ChronoUnit.DAYS).truncatedTo(ChronoUnit.MILLIS).toString();
        boolean revoked;

        JSONObject json(boolean current) {
            return new JSONObject().put("device_id", id).put("is_current", current).put("device_type", type == null ? "Mobile" : type)
                .put("os", orNull(os)).put("os_version", orNull(osVersion)).put("country_iso", JSONObject.NULL)
                .put("last_active", lastActive).put("expiry_date", expiry);
        }
    }

    static final class Invite {
        int id, ownerId, activations;
        Integer maxUsers;
        String created = now(), ip, expireAfterNum, expireAfterDateTime, contactName, code, sendingDateTime, sendingBy, imageQr;
        String status = "Waiting", contactNameMode = "theirs", nameMode = "nick", nameCustom, photoMode = "profile";
        int avatarIndex;

        /** The expiry moment: the explicit date, else the creation time plus expireAfterNum days; null = never. */
        Instant expiresAt() {
            if (expireAfterDateTime != null) {
                try { return Instant.parse(expireAfterDateTime); } catch (Exception ignored) { }
            }
            try {
                long days = Long.parseLong(expireAfterNum.trim());
                return days > 0 ? Instant.parse(created).plus(days, ChronoUnit.DAYS) : null;
            } catch (Exception e) {
                return null;
            }
        }

        String currentStatus() {
            Instant exp = expiresAt();
            return "Waiting".equals(status) && exp != null && Instant.now().isAfter(exp) ? "Expired" : status;
        }

        JSONObject json() {
            return new JSONObject().put("id", id).put("createDateTime", created).put("ip", orNull(ip))
                .put("expireAfterNum", expireAfterNum == null ? "" : expireAfterNum)
                .put("expireAfterDateTime", orNull(expiresAt() == null ? null : expiresAt().toString()))
                .put("maxUsers", orNull(maxUsers)).put("currentActivateUsers", activations).put("contactName", orNull(contactName))
                .put("code", code).put("sendingDateTime", orNull(sendingDateTime)).put("sendingBy", orNull(sendingBy))
                .put("imageQRFileUrl", orNull(imageQr)).put("status", currentStatus()).put("contactNameMode", contactNameMode)
                .put("nameMode", nameMode).put("nameCustom", orNull(nameCustom)).put("photoMode", photoMode).put("avatarIndex", avatarIndex);
        }
    }

    static final class Contact {
        int id, ownerId, toProfileId, autoClearAfter, groupMemberCount;
        Integer inviteId, autoDeleteSeconds;
        boolean creator, muteNotifications;
        String guid = java.util.UUID.randomUUID().toString(), created = now(), inviteCode, room, masterKey, displayName;
        String toUsername, photoUrl, type = "private", status = "A", autoClearMode = "none", autoClearTrigger = "received";
        String encryptedContactData, groupName;
    }

    static final class Message {
        long id, expiresAtMs;
        Long replyToId;
        int senderId;
        String guid = java.util.UUID.randomUUID().toString(), room, senderUsername, type, body, created = now();
        String extraData;
        boolean edited, deleted;
        final Map<Integer, String> userStatus = new HashMap<>();
        final Map<String, Set<Integer>> reactions = new LinkedHashMap<>();
        final Set<Integer> starredBy = new LinkedHashSet<>();

        JSONObject json(Integer viewer) {
            JSONObject r = new JSONObject();
            reactions.forEach((emoji, who) -> r.put(emoji, new JSONArray(who)));
            return new JSONObject().put("id", id).put("messageGuid", guid).put("room", room).put("senderId", senderId)
                .put("senderUsername", orNull(senderUsername)).put("messageType", type).put("body", body)
                .put("replyToId", orNull(replyToId)).put("isEdited", edited).put("isDeleted", deleted).put("createdAt", created)
                .put("userStatus", userStatus.getOrDefault(viewer, "visible")).put("extraData", orNull(extraData)).put("reactions", r)
                .put("starred", viewer != null && starredBy.contains(viewer));
        }
    }

    static final class Item {
        int id, ownerId;
        long size;
        String category, encryptedData, fileId, created = now(), modified = created;

        JSONObject json() {
            return new JSONObject().put("id", id).put("category", orNull(category)).put("encryptedData", encryptedData)
                .put("createdAt", created).put("modifiedAt", modified).put("fileId", orNull(fileId)).put("size", size);
        }
    }

    static final class Call {
        int id, callerId;
        String room, type = "audio", status = "ringing", started = now(), ended;
        final Map<Integer, String> actions = new HashMap<>();
    }
}
