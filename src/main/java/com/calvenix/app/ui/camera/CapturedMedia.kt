/*
 * Holds a captured file, its MIME type and whether it is video.
 */
package com.calvenix.app.ui.camera

import java.io.File

private class CapturedMedia(val file: File, val mime: String, val isVideo: Boolean)
