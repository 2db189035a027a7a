/*
 * Refreshes the folder through Motor.refrescar and returns any thrown exception as a failed
 * Result.
 */
package com.talvevex.vigia.correo

import android.app.Activity

internal suspend fun refrescarBandeja(
    activity: Activity,
    cuenta: Cuenta,
    carpeta: Carpeta
): Result<List<Resumen>> = runCatching { Motor.refrescar(activity, cuenta, carpeta) }
