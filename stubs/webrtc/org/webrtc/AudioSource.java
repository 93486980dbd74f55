// Stand-in for the WebRTC engine (org.webrtc; its native library does not load on a desktop JVM):
// only the members the app calls.
package org.webrtc;

/** The microphone input that an audio track carries. */
public class AudioSource {
    AudioSource() {}

    public void dispose() {}
}
