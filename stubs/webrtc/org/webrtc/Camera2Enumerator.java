// Stand-in for the WebRTC engine (org.webrtc; its native library does not load on a desktop JVM):
// only the members the app calls.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import java.util.Arrays;

/** The device's cameras, as the platform's camera service lists them. */
public class Camera2Enumerator {
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT;
    }

    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK;
    }

    private int facing(String deviceName) {
        try {
            Integer f = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return f == null ? -1 : f;
        } catch (Exception e) {
            return -1;
        }
    }

    /** Null when the device has no camera of that name. */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        if (!Arrays.asList(getDeviceNames()).contains(deviceName)) return null;
        return new Capturer(deviceName, eventsHandler);
    }

    /** Opens and closes the named camera; the stand-in camera delivers no frames. */
    private final class Capturer implements CameraVideoCapturer {
        private String cameraName;
        private final CameraEventsHandler events;
        private CapturerObserver observer;
        private boolean capturing;

        Capturer(String cameraName, CameraEventsHandler events) {
            this.cameraName = cameraName;
            this.events = events;
        }

        @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
            observer = capturerObserver;
        }

        @Override public void startCapture(int width, int height, int framerate) {
            if (observer == null) throw new IllegalStateException("startCapture before initialize");
            capturing = true;
            events.onCameraOpening(cameraName);
            events.onFirstFrameAvailable();
        }

        @Override public void stopCapture() {
            if (!capturing) return;
            capturing = false;
            events.onCameraClosed();
        }

        /** The next camera of the device, round the list. */
        @Override public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            String[] names = getDeviceNames();
            if (names.length < 2) return;
            cameraName = names[(Arrays.asList(names).indexOf(cameraName) + 1) % names.length];
            if (capturing) events.onCameraOpening(cameraName);
        }

        @Override public boolean isScreencast() {
            return false;
        }

        @Override public void dispose() {
            stopCapture();
            observer = null;
        }
    }
}
