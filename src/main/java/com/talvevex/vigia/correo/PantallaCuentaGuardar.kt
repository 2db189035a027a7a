package com.talvevex.vigia.correo

import android.app.Activity

/** Comprueba la cuenta si se pide, la guarda y sincroniza. */
internal suspend fun guardarCuenta(activity: Activity, cuenta: Cuenta, comprobar: Boolean): Result<Result<Int>> = runCatching {
    // If probar throws, guardar never runs and the outer Result holds that failure.
    if (comprobar) Buzon.probar(cuenta)
    Cuentas.guardar(activity, cuenta)
    // Un fallo al sincronizar no invalida el guardado.
    runCatching { Cuentas.sincronizar(activity) }
}
