// Stand-in for the WebRTC engine (org.webrtc; its native library does not load on a desktop JVM):
// only the members the app calls.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id, "audio");
    }
}
