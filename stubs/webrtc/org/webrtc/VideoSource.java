// Stand-in for the WebRTC engine (org.webrtc; its native library does not load on a desktop JVM):
// only the members the app calls.
package org.webrtc;

/** The camera input that a video track carries. */
public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {};

    VideoSource() {}

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {}
}
