package com.talvevex.vigia.correo

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sincroniza las cuentas en segundo plano y después avisa con [alGuardar]. */
internal suspend fun sincronizarCuenta(activity: Activity, alGuardar: () -> Unit) = withContext(Dispatchers.IO) {
    // A failed sync is dropped. alGuardar still runs after the IO block returns.
    runCatching { Cuentas.sincronizar(activity) }
}.let { alGuardar() }
