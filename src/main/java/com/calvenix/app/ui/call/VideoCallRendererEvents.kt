package com.calvenix.app.ui.call

import org.webrtc.RendererCommon

/**
 * Both renderer callbacks deliberately do nothing.
 */
private class VideoCallRendererEvents : RendererCommon.RendererEvents {
    override fun onFirstFrameRendered() = Unit
    override fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int) = Unit
}
