// Stand-in for the WebRTC engine (org.webrtc; its native library does not load on a desktop JVM):
// only the members the app calls.
package org.webrtc;

/** Where a camera capturer delivers its frames: a video source. */
public interface CapturerObserver {}
