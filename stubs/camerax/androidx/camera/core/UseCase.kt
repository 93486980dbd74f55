// Stand-in for CameraX (a device part, not served here): only the members the app calls.
package androidx.camera.core

/** What a camera provider binds: a preview or an analysis of frames. */
abstract class UseCase
