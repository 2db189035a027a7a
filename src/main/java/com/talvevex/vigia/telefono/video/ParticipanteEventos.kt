package com.talvevex.vigia.telefono.video

import android.content.Context
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/** Conecta los eventos de un Motor con la sala: reenvía sus candidatos, reporta cambios y el vídeo remoto. */
class ParticipanteEventos(
    private val ctx: Context, private val enlace: Enlace, private val participante: Participante
) : Motor.Eventos {
    override fun candidato(c: IceCandidate) {
        // Every event is queued on LlamadaGrupo.principal, so room updates run there in the order
        // Motor reported them.
        LlamadaGrupo.principal.post { LlamadaGrupo.enviar(ctx, enlace, "g-ice") {
            // The mid, the m-line index and the SDP line are what the peer needs to rebuild the
            // IceCandidate.
            put("mid", c.sdpMid).put("linea", c.sdpMLineIndex).put("cand", c.sdp)
        } }
    }
    override fun estado(s: PeerConnection.PeerConnectionState) {
        LlamadaGrupo.principal.post { LlamadaGrupo.cambioConexion(participante, s) }
    }
    override fun videoRemoto(t: VideoTrack) {
        LlamadaGrupo.principal.post { participante.video = t }
    }
}
