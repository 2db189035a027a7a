// Stand-in for ML Kit's SelfieSegmenterOptions (segmentation-selfie, not served): only the members the app calls.
// The stand-in segmenter answers the same in both modes and always gives the mask at the input's size.
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor(val modo: Int, val tamanoCrudo: Boolean) {
    class Builder {
        private var modo = SINGLE_IMAGE_MODE
        private var crudo = false
        fun setDetectorMode(m: Int) = apply { modo = m }
        fun enableRawSizeMask() = apply { crudo = true }
        fun build() = SelfieSegmenterOptions(modo, crudo)
    }

    companion object {
        const val STREAM_MODE = 1
        const val SINGLE_IMAGE_MODE = 2
    }
}
