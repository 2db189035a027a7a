/*
 * Checks off the main thread whether a recent call's number is in the directory and publishes the
 * answer as produced state.
 */
package com.talvevex.vigia.telefono

import androidx.compose.runtime.ProduceStateScope

import com.talvevex.vigia.telefono.video.Directorio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Boolean>.tieneVigia(ctx: MainActivity, e: Entrada) {
    // Numbers with fewer than 9 digits are not looked up in the directory
    val digitos = e.numero.count { it.isDigit() }
    // A number such as "612 34" has 6 digits, so it is skipped, and a value that is already true
    // is kept.
    if (digitos < 9 || value) return
    // The directory lookup runs on the IO dispatcher.
    value = withContext(Dispatchers.IO) { tieneVigiaEnDirectorio(ctx, e) }
}

private fun tieneVigiaEnDirectorio(ctx: MainActivity, e: Entrada): Boolean {
    return Directorio.buscar(ctx, e.numero) != null
}
