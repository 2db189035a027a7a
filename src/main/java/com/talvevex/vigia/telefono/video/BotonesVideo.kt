package com.talvevex.vigia.telefono.video

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.VideoCall
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.FilaInterruptor
import com.talvevex.vigia.comun.Tarjeta
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.turquesa

/** Botones de llamada bajo cada contacto: cifrada HD/voz con Vigía si el
 *  contacto tiene la app (consulta vía directorio), o ofrecer invitación
 *  por SMS si no la tiene. */
@Composable
fun BotonesVideo(numero: String, nombre: String) {
    val ctx = LocalContext.current
    // Clave extra de la consulta del enlace
    var contador by remember { mutableStateOf(0) }
    // Parte del caché local y consulta el directorio en segundo plano.
    // null = contacto sin Vigía (se ofrecerá invitar); no null = se puede llamar cifrado
    val enlace by produceState<Enlace?>(initialValue = Enlaces.porNumero(ctx, numero), numero, contador) {
        // The cached link is shown at once. Then the directory result replaces it, even when that
        // result is null. Changing numero or contador restarts this lookup.
        value = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            Directorio.buscar(ctx, numero)
        }
    }
    // Si la línea admite videollamadas de la operadora.
    val videoOperadora = remember { VideoOperador.disponible(ctx) }

    // Pide cámara y micro antes de llamar; al concederse, arranca la llamada
    // que quedó pendiente.
    var pendiente by remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    val permisos = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        val video = res[android.Manifest.permission.CAMERA] == true
        // Sin micro no se llama; si el sistema no devuelve respuesta, se sigue.
        if (res[android.Manifest.permission.RECORD_AUDIO] == true || res.isEmpty()) {
            // video is true only if the camera was granted, so a video request whose camera is
            // denied still starts, but as voice.
            pendiente?.invoke(video)
        }
        // Cleared after every result so a later answer cannot replay an old call.
        pendiente = null
    }
    fun conPermisos(video: Boolean, accion: (Boolean) -> Unit) {
        // Stored before launching because the result callback reads it. A second request before
        // the first answers replaces the pending action.
        pendiente = accion
        val pedir = if (video) arrayOf(android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.CAMERA) else arrayOf(android.Manifest.permission.RECORD_AUDIO)
        permisos.launch(pedir)
    }

    var pedirDatos by remember { mutableStateOf(false) }

    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // Copied to a local val because a delegated state property cannot be smart-cast. The
        // buttons below also capture this exact link.
        val e = enlace
        if (e != null) {
            // Contacto con Vigía: videollamada (HD) y voz cifradas, por internet
            Boton(Icons.Filled.Videocam, "Vídeo HD\ncifrado") { conPermisos(true) { v -> Videollamada.llamar(ctx, e, v) } }
            Boton(Icons.Filled.Lock, "Voz\ncifrada") { conPermisos(false) { Videollamada.llamar(ctx, e, false) } }
        }
        if (videoOperadora) {
            // Videollamada de la operadora.
            Boton(Icons.Filled.VideoCall, "Vídeo\noperadora") { conPermisos(true) { VideoOperador.llamarVideo(ctx, numero) } }
        }
        // Invitation is offered only when no link exists. The operator button can appear alongside
        // either branch.
        if (e == null) {
            // Sin Vigía al otro lado: ofrecer una invitación por SMS.
            // Pide tus datos si faltan (te identifican ante quien invitas).
            Boton(Icons.Filled.PersonAdd, "Invitar a\nVigía") {
                // Both name and own number are required because the invitation text carries them.
                // If either is blank, the data dialog opens first and invites only after a save.
                if (Enlaces.miNombre(ctx).isBlank() || Directorio.miNumero(ctx).isBlank()) { pedirDatos = true } else { invitar(ctx, numero) }
            }
        }
    }
    // A null link yields null, not false, so this note appears only for linked contacts that are
    // not yet verified.
    if (enlace?.verificado == false) {
        // Sin verificar: recuerda comprobar los 4 emojis en la primera llamada
        Text("$nombre tiene Vigía. En la primera llamada comprobad los 4 emojis.",
            color = suave, fontSize = 12.sp)
    }

    if (pedirDatos) {
        // The dialog closes in every case. The invitation is sent only when the user saved.
        MisDatos { guardado -> pedirDatos = false; if (guardado) invitar(ctx, numero) }
    }
}

private fun invitar(ctx: Context, numero: String) {
    val cuerpo = Enlaces.textoInvitacion(ctx, numero, Enlaces.miNombre(ctx), Directorio.miNumero(ctx))
    // The number is encoded so characters such as + or spaces survive inside the smsto URI. The
    // new-task flag is needed when ctx is not an Activity.
    ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(numero)))
        .putExtra("sms_body", cuerpo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

@Composable
private fun Boton(icono: ImageVector, texto: String, alPulsar: () -> Unit) {
    Column(
        Modifier.width(86.dp).clickable(onClick = alPulsar),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(52.dp).background(turquesa.copy(alpha = 0.16f), CircleShape),
            contentAlignment = Alignment.Center,
        ) { Icon(icono, null, modifier = Modifier.size(26.dp), tint = turquesa) }
        Spacer(Modifier.height(4.dp))
        Text(texto, fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 14.sp)
    }
}

/** Diálogo para pedirte tu nombre y tu número antes de invitar por primera vez.
 *  Tu número se guarda en el servidor solo cifrado (HMAC). */
@Composable
fun MisDatos(alTerminar: (guardado: Boolean) -> Unit) {
    val ctx = LocalContext.current
    var nombre by remember { mutableStateOf(Enlaces.miNombre(ctx)) }
    var numero by remember { mutableStateOf(Directorio.miNumero(ctx)) }
    // Only digits are counted, so spaces, dashes and + are allowed. For example, "600 000 000" has
    // 9 digits and is valid.
    val valido = nombre.isNotBlank() && numero.count { it.isDigit() } >= 9
    AlertDialog(
        onDismissRequest = { alTerminar(false) },
        title = { Text("Tus datos") },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text("Así sabrán quién les invita. Tu número se guarda en el servidor solo cifrado (HMAC), nunca en claro.",
                    fontSize = 13.sp, color = suave)
                OutlinedTextField(value = nombre, onValueChange = { nombre = it },
                    label = { Text("Tu nombre") }, modifier = Modifier)
                OutlinedTextField(value = numero, onValueChange = { numero = it },
                    label = { Text("Tu número de móvil") }, modifier = Modifier,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
            }
        },
        confirmButton = {
            TextButton(enabled = valido, onClick = {
                Enlaces.guardarMisDatos(ctx, nombre, numero)
                // Publicarme en el directorio en segundo plano, sin bloquear la invitación.
                Thread { Directorio.registrar(ctx.applicationContext, true) }.start()
                alTerminar(true)
            }) { Text("Guardar e invitar") }
        },
        dismissButton = { TextButton(onClick = { alTerminar(false) }) { Text("Cancelar") } },
    )
}

/** La tarjeta de ajustes de vídeo, con su propio estado. */
@Composable
fun TarjetaVideo() {
    val ctx = LocalContext.current
    // Settings are read once into state. Each switch then updates both this state and storage.
    var espera by remember { mutableStateOf(AjustesVideo.espera(ctx)) }
    var fullHd by remember { mutableStateOf(AjustesVideo.fullHd(ctx)) }
    var inteligente by remember { mutableStateOf(AjustesVideo.inteligente(ctx)) }
    var datos by remember { mutableStateOf(false) }

    Tarjeta("Videollamadas y llamadas cifradas") {
        /* Tu cuenta de Vigía: te pueden llamar cifrado por tu correo o por tu
           número de Vigía (555…), sin revelar el tuyo de teléfono. */
        CuentaYUsuario()
        /* Verificar en persona al contacto. */
        VerificarEnPersona()
        /* Emparejar el PC con este móvil. */
        EmparejarPc()
        Text("Entre móviles con Vigía Teléfono, por internet (wifi o datos), con vídeo HD o solo voz, " +
            "cifradas de extremo a extremo: ni la operadora ni nuestro servidor pueden verlas ni oírlas.",
            color = suave, fontSize = 13.sp)
        FilaInterruptor(
            "Recibir con la app cerrada",
            "Deja una conexión muy ligera para que te puedan llamar.",
            espera,
        ) { activo ->
            espera = activo
            // Saved before starting or stopping the service, so the stored value matches the
            // switch.
            AjustesVideo.ponerEspera(ctx, activo)
            if (activo) {
                ServicioVideo.arrancarEspera(ctx)
                // Pide quedar exento de la optimización de batería para recibir con la app
                // cerrada (el usuario lo confirma en el diálogo del sistema).
                val pm = ctx.getSystemService(android.os.PowerManager::class.java)
                // Asked only when not already exempt. startActivity throws if no activity handles
                // the request; that failure is ignored and the switch stays on.
                if (!pm.isIgnoringBatteryOptimizations(ctx.packageName)) {
                    try { ctx.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${ctx.packageName}"))) } catch (_: Exception) {}
                }
            } else ServicioVideo.pararEspera(ctx)
        }
        FilaInterruptor(
            "Llamar cifrado si el otro tiene Vigía",
            "Al pulsar «Llamar» en un contacto con Vigía, la llamada va por internet cifrada. " +
            "Si no la tiene o no está conectado, va por la operadora como siempre.",
            inteligente,
        ) { activo ->
            inteligente = activo
            AjustesVideo.ponerInteligente(ctx, activo)
        }
        FilaInterruptor(
            "Empezar en 1080p",
            "Si la red no da, baja sola a 720p o menos y vuelve a subir cuando puede.",
            fullHd,
        ) { activo ->
            fullHd = activo
            AjustesVideo.ponerFullHd(ctx, activo)
        }
        // Read on every composition. "ok" and "ocupado" are the only distinguished values;
        // anything else is treated as not registered.
        val estado = Directorio.estado(ctx)
        Text(
            when (estado) {
                "ok" -> "Tus contactos con Vigía te encuentran por tu número (${Directorio.miNumero(ctx)})."
                "ocupado" -> "Otro móvil ya tiene registrado tu número. Tus contactos pueden vincularse contigo por invitación."
                else -> "Pon tu número para que tus contactos con Vigía te encuentren solos."
            },
            color = if (estado == "ocupado") Color(0xFFFBBF24) else suave, fontSize = 13.sp,
        )
        TextButton(onClick = { datos = true }) { Text("Configurar quién soy") }
        // Queried on each composition here, unlike the remembered value in BotonesVideo.
        if (VideoOperador.disponible(ctx)) {
            Text("Tu línea también admite videollamadas de la operadora.",
                color = suave, fontSize = 13.sp)
        }
    }

    // Here saving only stores the data and publishes it; no invitation follows.
    if (datos) MisDatos { datos = false }
}

/** Tu cuenta de Vigía. Entras una vez y desde entonces te pueden llamar
 *  cifrado por tu correo o por el número de Vigía (555…) que te damos, sin conocer tu teléfono. */
@Composable
private fun CuentaYUsuario() {
    val ctx = LocalContext.current
    val cambios = CuentaVigia.cambios
    var cuenta by remember { mutableStateOf("") }

    // Llamar pide permiso de cámara+micro antes (igual que los botones con Vigía).
    var pendiente by remember { mutableStateOf<((Boolean) -> Unit)?>(null) }
    val permisos = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        if (res[android.Manifest.permission.RECORD_AUDIO] == true) pendiente?.invoke(res[android.Manifest.permission.CAMERA] == true)
        pendiente = null
    }
    fun llamarA(v: Boolean) {
        // The target is trimmed and fixed now, so edits made while the permission dialog is open
        // do not change who is called.
        val q = cuenta.trim()
        // Fewer than 3 characters does nothing, without asking for permissions. The call uses
        // video only if it was requested and the camera was granted.
        if (q.length < 3) return
        // Si no lo encuentra, avisa con un Toast.
        pendiente = { conVideo -> Videollamada.llamarUsuario(ctx, q, v && conVideo) {
            android.widget.Toast.makeText(ctx, "No hay nadie con Vigía con «$q», o no está conectado ahora.",
                android.widget.Toast.LENGTH_LONG).show() } }
        // A voice call asks only for the microphone, so the camera entry is absent and counts as
        // not granted.
        permisos.launch(if (v) arrayOf(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)
                        else arrayOf(android.Manifest.permission.RECORD_AUDIO))
    }

    if (!CuentaVigia.dentro(ctx)) {
        Text("Entra con tu cuenta de celeste.example: te podrán llamar cifrado por tu correo de " +
            "Celeste o por el número de Vigía (555…) que te damos, sin saber tu número de teléfono.",
            color = suave, fontSize = 13.sp)
        Text("Se abre celeste.example y entras con tu correo y tu contraseña de Celeste " +
            "(o creas la cuenta gratis).", color = suave, fontSize = 12.sp)
        Button(onClick = { CuentaVigia.entrar(ctx) }) { Text("Entrar con mi cuenta de celeste.example") }
    } else {
        val correo = CuentaVigia.correo(ctx)
        if (correo.isNotBlank()) Text("Tu cuenta: $correo", fontSize = 14.sp)
        Text("Tu número de Vigía: ${CuentaVigia.bonito(CuentaVigia.numero(ctx))}",
            color = turquesa, fontSize = 16.sp)
        TextButton(onClick = { CuentaVigia.salir(ctx) }) { Text("Salir de la cuenta") }
    }

    // Llamar a alguien por su correo o por su número de Vigía.
    Text("Llamar a alguien con Vigía por su correo de celeste.example o por su número de Vigía (555…)",
        color = suave, fontSize = 13.sp)
    OutlinedTextField(value = cuenta, onValueChange = { cuenta = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text("Correo o número de Vigía (555…)") }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top) {
        Boton(Icons.Filled.Videocam, "Vídeo HD\ncifrado") { llamarA(true) }
        Boton(Icons.Filled.Lock, "Voz\ncifrada") { llamarA(false) }
    }
}
