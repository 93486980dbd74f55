/*
 * Upload progress stages, from NONE through sending to DONE or FAILED.
 */
package com.calvenix.app.ui.main

enum class UploadState { NONE, ENCODING, UPLOADING, SENDING, DONE, FAILED }
