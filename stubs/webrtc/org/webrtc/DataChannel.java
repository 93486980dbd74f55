// Stand-in for the WebRTC engine (org.webrtc; its native library does not load on a desktop JVM):
// only the members the app calls.
package org.webrtc;

/** A data channel that the remote side opens; the app opens none. */
public class DataChannel {}
