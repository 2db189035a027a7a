package com.talvevex.vigia.correo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Inbox
import androidx.compose.material.icons.rounded.ManageAccounts
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.core.content.ContextCompat
import com.talvevex.vigia.comun.BarraVigia
import com.talvevex.vigia.comun.TemaVigia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    // Si el correo se ha abierto por un enlace mailto:, sus datos llegan aquí y abren Redactar.
    private var mailto by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so it precedes the Cuentas.todas read in Raiz.
        Cuentas.iniciar(this)
        // Si llegamos por un enlace mailto:, abrimos Redactar en vez de la bandeja.
        mailto = intent?.data?.takeIf { it.scheme == "mailto" }
        // Y si es el regreso de un OAuth, entregamos el código a quien lo espera.
        intent?.data?.let { OAuthCorreo.entregarCallback(it) }
        // En Android 13+ hay que pedir permiso para mostrar notificaciones.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent { TemaVigia { Raiz(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Regreso de un OAuth: se entrega el código y no hay nada más que hacer.
        if (OAuthCorreo.entregarCallback(intent.data)) return
        intent.data?.takeIf { it.scheme == "mailto" }?.let { mailto = it }
    }

    @Composable
    private fun Raiz(activity: Activity) {
        var pestana by remember { mutableIntStateOf(0) }
        var vista by remember { mutableStateOf<Vista>(Vista.Bandeja) }
        var cuentas by remember { mutableStateOf(Cuentas.todas(activity)) }
        var version by remember { mutableIntStateOf(0) }   // fuerza recarga tras activar/cambiar una cuenta
        // Null when there are no accounts. The save callbacks reselect the first account when this
        // id disappears.
        var cuentaId by remember { mutableStateOf(cuentas.firstOrNull()?.id) }
        var carpeta by remember { mutableStateOf(Carpeta.ENTRADA) }
        var buscar by remember { mutableStateOf("") }
        var nota by remember { mutableStateOf<String?>(null) }
        // Held here rather than inside the inbox, so the scroll position survives opening a
        // message and coming back.
        val listState = rememberLazyListState()
        // Each new nota cancels the running delay and restarts the 2.2 s timer, so a later message
        // is not cut short by an earlier one.
        LaunchedEffect(nota) { if (nota != null) { delay(2200); nota = null } }

        // Enlace mailto: recibido desde fuera: quedarse en la cuenta elegida y redactar el correo decodificándolo.
        LaunchedEffect(mailto) {
            val u = mailto ?: return@LaunchedEffect
            // mailto:destino?subject=&body= -> Para + asunto + cuerpo (el destino toma solo la dirección
            // antes del '?'; del resto de parámetros solo se usan subject y body).
            val partes = (u.encodedSchemeSpecificPart ?: "")
            val destino = Uri.decode(partes.substringBefore('?'))
            // Pieces without '=' or with an empty key are dropped, and keys are lowercased so
            // "Subject" also matches. '+' becomes a space before decoding, so "subject=Hola+mundo"
            // gives "Hola mundo".
            val q = partes.substringAfter('?', "").split('&').mapNotNull {
                val i = it.indexOf('='); if (i <= 0) null
                else it.substring(0, i).lowercase() to Uri.decode(it.substring(i + 1).replace('+', ' '))
            }.toMap()
            // If the selected account no longer exists, the first one is used. With no accounts
            // this is null.
            val cuenta = cuentas.firstOrNull { it.id == cuentaId } ?: cuentas.firstOrNull()
            vista = Vista.Redactar(cuenta, destino, q["subject"] ?: "", q["body"] ?: "")
            pestana = 0
            // Resetting to null lets the same Uri arriving again through onNewIntent count as a
            // state change and rerun this effect. The rerun caused by the reset stops at the early
            // return.
            mailto = null
        }


        // Keyed on Unit, so it starts once for as long as Raiz stays composed.
        LaunchedEffect(Unit) {
            // Sincronización en vivo: al abrir la app se vigila ya cada cuenta y cada cambio recarga la lista.
            withContext(Dispatchers.Default) { Cuentas.arrancarSincronizacion(activity) { cuentas = Cuentas.todas(activity); version++ } }
        }

        // Volver del sistema sale del visor/editor en vez de cerrar la app.
        if (vista != Vista.Bandeja) BackHandler { vista = Vista.Bandeja }

        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // weight(1f) gives the screen the leftover height, keeping the bar at the bottom.
            Box(Modifier.weight(1f)) {
                when (val v = vista) {
                    is Vista.Leer -> PantallaLeer(
                        activity, v.cuenta, v.carpeta, v.resumen,
                        onAtras = { vista = Vista.Bandeja },
                        onNota = { nota = it; version++ },
                        onVista = { vista = it },
                    )
                    is Vista.Redactar -> PantallaRedactar(activity, cuentas, v) { vista = Vista.Bandeja }
                    is Vista.EditarCuenta -> PantallaCuenta(
                        activity, v.cuenta,
                        onGuardada = { cuentas = Cuentas.todas(activity); Vigilante.programar(activity); if (cuentaId != null && cuentas.any { it.id == cuentaId }) version++ else { cuentaId = cuentas.firstOrNull()?.id; version++ }; vista = Vista.Bandeja },
                        onAtras = { vista = Vista.Bandeja },
                    )
                    Vista.Bandeja -> when (pestana) {
                        0 -> PantallaBandeja(
                            activity, cuentas, version,
                            selCuenta = cuentaId, onSelCuenta = { cuentaId = it },
                            selCarpeta = carpeta, onSelCarpeta = { carpeta = it },
                            buscar = buscar, onBuscar = { buscar = it },
                            nota = nota, listState = listState,
                            onVista = { vista = it }, onIrAProteccion = { pestana = 1 },
                        )
                        1 -> PantallaProteccion(activity)
                        else -> PantallaCuentas(activity, cuentas, onVista = { vista = it }, onGuardada = {
                            cuentas = Cuentas.todas(activity)
                            if (cuentaId != null && cuentas.any { it.id == cuentaId }) { Vigilante.programar(activity); version++ }
                            else { cuentaId = cuentas.firstOrNull()?.id; Vigilante.programar(activity); version++ }
                        })
                    }
                }
            }
            // Barra de navegación solo en la bandeja.
            if (vista == Vista.Bandeja) {
                // The order of this list is the index written into pestana.
                BarraVigia(
                    listOf<Pair<ImageVector, String>>(Icons.Rounded.Inbox to "Correo", Icons.Rounded.Shield to "Protección", Icons.Rounded.ManageAccounts to "Cuentas"),
                    seleccion = pestana, onElegir = { pestana = it },
                )
            }
        }
    }
}
