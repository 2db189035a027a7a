/*
 * Reads an invitation payload from the "datos" extra or from the link fragment, parses it once
 * with Enlaces.leerInvitacion, and shows a Compose screen built from the result. If parsing gives
 * a non-null invitation whose "i" field differs from the local Identidad.id, the user can review
 * the contact name and number and accept. Otherwise the screen shows an invalid-link message.
 * Accepting passes the invitation and the edited values to Videollamada.aceptarInvitacion and
 * closes the activity.
 */
package com.talvevex.vigia.telefono.video

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.comun.TemaVigia
import com.talvevex.vigia.comun.fondo
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.turquesa

/**
 * Pantalla que abre una invitación a videollamada (extra "datos" o fragmento del enlace).
 * No arranca la videollamada hasta que el usuario revisa el número y lo acepta.
 */
class InvitacionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra takes precedence over the link fragment, and an empty string is used when
        // neither is present.
        val datos = intent.getStringExtra("datos") ?: intent.data?.fragment ?: ""
        // Parsing happens once in onCreate, outside setContent, so recompositions reuse the same
        // result instead of parsing again.
        val invitacion = Enlaces.leerInvitacion(datos)

        setContent { TemaVigia {
            Column(
                Modifier.fillMaxSize().background(fondo).systemBarsPadding().padding(24.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start
            ) {
                val inv = invitacion
                // Una invitación propia se trata igual que un enlace ilegible.
                if (inv != null && inv.getString("i") != Identidad.id(this@InvitacionActivity)) {
                    val numeroInicial = inv.optString("n")
                    // The remember block keeps the user's edits across recompositions, and the
                    // field starts from the number carried in the invitation's "n" field.
                    var numero by remember { mutableStateOf(numeroInicial) }
                    var nombre by remember {
                        // An existing contact name for that number is preferred, and the sender
                        // name in "m" is used only when Agenda returns null.
                        mutableStateOf(Agenda.nombre(this@InvitacionActivity, numeroInicial) ?: inv.optString("m"))
                    }
                    Text("Videollamadas HD de Vigía", color = turquesa, fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(8.dp))
                    // A blank or missing sender name is shown as "Alguien".
                    val emisor = inv.optString("m").ifBlank { "Alguien" }
                    Text("$emisor te invita a llamaros por internet con vídeo HD o solo voz, gratis y cifrado de extremo a extremo.")
                    Spacer(Modifier.height(16.dp))
                    OutlinedTextField(nombre, { nombre = it }, Modifier.fillMaxWidth(),
                        label = { Text("Nombre para el contacto") })
                    OutlinedTextField(numero, { numero = it }, Modifier.fillMaxWidth(),
                        label = { Text("Número") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                    Text("Comprueba que el número es de quien te mandó el SMS.", color = suave, fontSize = 13.sp)
                    Spacer(Modifier.height(16.dp))
                    // Solo se acepta con un número de al menos 9 cifras.
                    val numeroValido = numero.count { it.isDigit() } >= 9
                    // Separators are ignored when the digits are counted: "612-345-678" has nine
                    // digits and enables the button, while "+34 6123" has six and keeps it
                    // disabled. The callback sends the edited number and name, not the original
                    // invitation fields.
                    Button(onClick = {
                        Videollamada.aceptarInvitacion(this@InvitacionActivity, inv, numero, nombre)
                        finish()
                    }, Modifier.fillMaxWidth(), enabled = numeroValido) { Text("Aceptar y agregar") }
                    // Cancelling closes the screen without calling aceptarInvitacion.
                    TextButton({ finish() }, Modifier.fillMaxWidth()) { Text("Cancelar") }
                } else {
                    // This message is shown both when parsing returned null and when the
                    // invitation carries the device's own id.
                    Text("Este enlace de invitación no es válido.", fontSize = 18.sp)
                    TextButton({ finish() }) { Text("Cerrar") }
                }
            }
        } }
    }
}
