package com.talvevex.vigia.telefono.video

import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.telecom.Call
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat

/**
 * Render del video de una llamada: la surface remota ocupa toda la pantalla y la vista previa
 * de la cámara local se muestra en una miniatura. Se usa TextureView (no SurfaceView), que
 * respeta transform/clip en la jerarquía Compose.
 *
 * Ciclo de vida Surface: TextureView.SurfaceTextureListener entrega la SurfaceTexture cuando esté
 * lista (onSurfaceTextureAvailable); se crea una Surface envolvente y se pasa al VideoCall.
 * onSurfaceTextureDestroyed → se quita la Surface del VideoCall y se libera.
 */
@Composable
fun PantallaVideoOperador(call: Call, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    Box(modifier.fillMaxSize()) {
        // Vídeo remoto a pantalla completa.
        Textura(Modifier.fillMaxSize()) { surface -> call.videoCall?.setDisplaySurface(surface) }
        // Miniatura de la cámara local en la esquina superior derecha.
        Box(Modifier.fillMaxSize().padding(12.dp), contentAlignment = Alignment.TopEnd) {
            // Declared after the full-screen view so it is drawn on top.
            Textura(
                Modifier
                    .width(110.dp)
                    .height(160.dp)
                    .clip(RoundedCornerShape(14.dp)),
            ) { surface -> call.videoCall?.setPreviewSurface(surface) }
        }
    }
    // Con permiso de cámara se activa la cámara frontal; al desmontar se liberan cámara y superficies.
    DisposableEffect(call) {
        // Without camera permission no camera is set, but both surfaces are still passed on.
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            call.videoCall?.setCamera(VideoOperador.camaraFrontal(ctx))
        }
        onDispose {
            call.videoCall?.setCamera(null)
            call.videoCall?.setPreviewSurface(null)
            call.videoCall?.setDisplaySurface(null)
        }
    }
}

@Composable
private fun Textura(modifier: Modifier, poner: (Surface?) -> Unit) {
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            TextureView(ctx).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    // Keeps the Surface built in onSurfaceTextureAvailable so the same one is
                    // released on destroy.
                    var s: Surface? = null
                    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                        s = Surface(st)
                        poner(s)
                    }
                    // A resize keeps the same SurfaceTexture, so the existing Surface stays valid.
                    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
                    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                        // Clear the surface from the video call before releasing it, so nothing is
                        // drawn into a released Surface.
                        poner(null)
                        s?.release()
                        // Returning true lets the TextureView release the SurfaceTexture itself.
                        return true
                    }
                    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                }
            }
        },
    )
}
