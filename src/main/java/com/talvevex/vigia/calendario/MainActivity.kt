package com.talvevex.vigia.calendario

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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ManageAccounts
import androidx.compose.material.icons.rounded.ViewAgenda
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.talvevex.vigia.comun.BarraVigia
import com.talvevex.vigia.comun.TemaVigia
import com.talvevex.vigia.nube.Evento
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    /** Un "abrir la cita X" que llega por intent */
    private var abrirUid by mutableStateOf<String?>(null)

    /** Un archivo que nos han mandado para abrir */
    private var importar by mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launching intent is read here; intents that arrive while the activity already exists
        // go through onNewIntent.
        leer(intent)

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never
        // ask.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            @Suppress("DEPRECATION")
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }

        setContent { TemaVigia { Raiz(this) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        leer(intent)
    }

    private fun leer(i: Intent?) {
        // Abrir una cita concreta
        i?.getStringExtra("uid")?.let { abrirUid = it }

        // La app se abre desde un archivo
        if (i?.action == Intent.ACTION_VIEW && i.data?.scheme == "content") {
            importar = i.data
        }
    }

    @Composable
    fun Raiz(activity: Activity) {
        var pestana by remember { mutableIntStateOf(0) }
        var vista by remember { mutableStateOf<Vista>(Vista.Inicio) }
        // Screens get this as a parameter, so every bump makes them read the agenda again.
        var version by remember { mutableIntStateOf(0) } // repunta cuando cambia la agenda
        var nota by remember { mutableStateOf<String?>(null) }

        // Escuchar los cambios del almacén mientras la pantalla esté viva
        DisposableEffect(Unit) {
            // runOnUiThread puts the increment on the main thread, whichever thread calls the
            // listener.
            val oyente: () -> Unit = { activity.runOnUiThread { version++ } }
            Almacen.oyentes.add(oyente)
            // The same lambda instance that was added is removed, so the listener does not outlive
            // the screen.
            onDispose { Almacen.oyentes.remove(oyente) }
        }

        // Si llega una cita que abrir, se va directo a ella.
        LaunchedEffect(abrirUid) {
            // Clearing abrirUid keeps the same uid from reopening the detail again.
            abrirUid?.let { vista = Vista.Detalle(it); abrirUid = null }
        }

        // Si llega un archivo, se añaden sus citas y se pasa a ver la primera.
        LaunchedEffect(importar) {
            val uri = importar ?: return@LaunchedEffect
            importar = null
            // Reading the file runs on the IO dispatcher; the citas are then added back on the
            // composition's thread.
            val recibidos = withContext(Dispatchers.IO) { importarArchivo(activity, uri) }
            recibidos.forEach { Almacen.recibir(activity, it) }
            // The note is set even for an empty file, so the user always sees an outcome.
            nota = if (recibidos.isEmpty())
                "Ese archivo no tiene ninguna cita."
            else
                "Añadidas ${recibidos.size} citas del archivo."
            recibidos.firstOrNull()?.let { vista = Vista.Detalle(it.uid) }
        }

        // Keyed on Unit, so it runs once when Raiz enters composition; later changes of version do
        // not start it again.
        LaunchedEffect(Unit) { sincronizar(activity, version) }

        // Que el botón "atrás" vuelva al inicio, no cierre la app
        if (vista != Vista.Inicio) BackHandler { vista = Vista.Inicio }

        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                when (val v = vista) {
                    // Tab 0 is the month, 1 is upcoming, and any other value shows the account.
                    Vista.Inicio -> when (pestana) {
                        0 -> PantallaMes(
                            activity, version, nota,
                            onVerCita = { vista = it },
                        )
                        1 -> PantallaProximo(activity, version,
                            onVerCita = { vista = it },
                        )
                        else -> PantallaCuenta(activity)
                    }
                    is Vista.Detalle -> PantallaDetalle(
                        activity, v.uid, version,
                        onVolver = { vista = Vista.Inicio },
                        onEditar = { vista = it },
                    )
                    is Vista.Editar -> PantallaEditar(
                        activity, v.e, v.nuevo,
                        onVolver = { vista = Vista.Inicio },
                        onGuardado = { vista = Vista.Detalle(it) },
                    )
                }
            }

            // The bottom bar only appears on the home view.
            if (vista == Vista.Inicio) {
                BarraVigia(
                    items = listOf(
                        Icons.Rounded.CalendarMonth to "Calendario",
                        Icons.Rounded.ViewAgenda to "Próximo",
                        Icons.Rounded.ManageAccounts to "Cuenta",
                    ),
                    seleccion = pestana,
                    onElegir = { pestana = it },
                )
            }
        }
    }
}
