// Stand-in for ML Kit's GmsBarcodeScannerOptions (play-services-code-scanner): only the members the app calls.
// The stand-in scanner reads QR codes only, which is all the app asks for.
package com.google.mlkit.vision.codescanner

class GmsBarcodeScannerOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(formato: Int, vararg mas: Int): Builder = this

        fun build() = GmsBarcodeScannerOptions()
    }
}
