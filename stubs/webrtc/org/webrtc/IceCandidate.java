// Stand-in for the WebRTC engine (org.webrtc; its native library does not load on a desktop JVM):
// only the members the app calls.
package org.webrtc;

/** One transport address of a peer, as an SDP "candidate:" line, for the media section [sdpMid]. */
public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
