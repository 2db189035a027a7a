/*
 * Connects an account through OAuth, publishing the in-progress session to sesionOAuth so
 * CancelarSesionOAuth can cancel it. It then clears the session, shows a progress message, tests
 * the mailbox with Buzon.probar and saves the account.
 */
package com.talvevex.vigia.correo

import android.app.Activity
import androidx.compose.runtime.MutableState

internal fun conectarOAuthBloque(
    activity: Activity,
    auth: ProveedorOAuth,
    cuenta: Cuenta,
    nombre: MutableState<String>,
    correo: MutableState<String>,
    sesionOAuth: MutableState<OAuthCorreo.SesionOAuth?>,
    estadoOAuth: MutableState<String>
): Result<Result<Int>> = runCatching {
    val guardable = OAuthCorreo.conectar(
        activity,
        auth,
        cuenta,
        nombre.value,
        correo.value
    ) { sesionOAuth.value = it }
    sesionOAuth.value = null
    estadoOAuth.value = "Comprobando conexión con ${auth.etiqueta}…"
    Buzon.probar(guardable)
    Cuentas.guardar(activity, guardable)
    // A sync failure stays in the inner Result, so the outer Result fails only if the connection,
    // test or save throws.
    runCatching { Cuentas.sincronizar(activity) }
}
