// Stand-in for the audio device module of the WebRTC Android library (org.webrtc.audio): the real one drives the
// device's microphone and speaker through native code, which cannot load on the JVM. Only the members the app calls.
package org.webrtc.audio

import android.content.Context

interface AudioDeviceModule {
    fun release()
}

class JavaAudioDeviceModule private constructor(val cancelarEco: Boolean, val quitarRuido: Boolean) : AudioDeviceModule {
    override fun release() {}

    class Builder internal constructor() {
        private var eco = false
        private var ruido = false
        fun setUseHardwareAcousticEchoCanceler(si: Boolean) = apply { eco = si }
        fun setUseHardwareNoiseSuppressor(si: Boolean) = apply { ruido = si }
        fun createAudioDeviceModule() = JavaAudioDeviceModule(eco, ruido)
    }

    companion object {
        @JvmStatic
        fun builder(ctx: Context) = Builder()
    }
}
