// Stand-in for the WebRTC engine (org.webrtc; its native library does not load on a desktop JVM):
// only the members the app calls.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Key/value options of an offer, an answer or an audio source. */
public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    boolean isTrue(String key) {
        for (KeyValuePair p : mandatory) if (p.getKey().equals(key)) return "true".equals(p.getValue());
        return false;
    }
}
