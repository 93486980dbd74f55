// Stand-in for the WebRTC engine (org.webrtc; its native library does not load on a desktop JVM):
// only the members the app calls.
package org.webrtc;

/** Anything that shows the frames of a video track, such as a renderer. */
public interface VideoSink {}
