package com.talvevex.vigia.telefono.video

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.webrtc.IceCandidate
import org.webrtc.VideoTrack

/** Quién está del otro lado de una conexión del grupo: el enlace y cómo va. */
class Participante(val enlace: Enlace) {
    var video by mutableStateOf<VideoTrack?>(null)
    var conectado by mutableStateOf(false)

    // Candidatos ICE guardados para más tarde.
    internal val antes = ArrayList<IceCandidate>()

    // El motor de la conexión con este participante y si fuimos nosotros
    // quienes hicimos la oferta.
    internal var motor: Motor? = null
    internal var ofreci = false

    // Tarea pendiente por la pérdida de la conexión, guardada para poder cancelarla.
    internal var perdida: Runnable? = null
}
