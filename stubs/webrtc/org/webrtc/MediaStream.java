// Stand-in for the WebRTC engine (org.webrtc; its native library does not load on a desktop JVM):
// only the members the app calls.
package org.webrtc;

/** A remote stream (Plan B only; with Unified Plan tracks arrive through onTrack). */
public class MediaStream {}
