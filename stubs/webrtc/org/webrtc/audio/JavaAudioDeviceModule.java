// Stand-in for the WebRTC engine (org.webrtc; its native library does not load on a desktop JVM):
// only the members the app calls.
package org.webrtc.audio;

import android.content.Context;

/** The microphone and speaker of the calls, with the device's echo canceller and noise suppressor. */
public class JavaAudioDeviceModule {
    public final boolean hardwareAcousticEchoCanceler;
    public final boolean hardwareNoiseSuppressor;

    private JavaAudioDeviceModule(Builder b) {
        hardwareAcousticEchoCanceler = b.aec;
        hardwareNoiseSuppressor = b.ns;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private boolean aec, ns;

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            aec = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            ns = use;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }
}
