/*
 * Two capture modes, photo or video; private, so usable only within this file.
 */
package com.calvenix.app.ui.camera

private enum class CamMode { PHOTO, VIDEO }
