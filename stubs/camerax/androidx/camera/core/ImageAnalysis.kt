// Stand-in for CameraX (a device part, not served here): only the members the app calls.
package androidx.camera.core

import java.util.concurrent.Executor

/** Hands each camera frame to an analyser on the analyser's executor. */
class ImageAnalysis private constructor() : UseCase() {

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile private var executor: Executor? = null
    @Volatile private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    /** Called by the provider for each frame; a frame nobody analyses is closed at once. */
    internal fun deliver(frame: ImageProxy) {
        val a = analyzer
        val e = executor
        if (a == null || e == null) frame.close() else e.execute { a.analyze(frame) }
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
