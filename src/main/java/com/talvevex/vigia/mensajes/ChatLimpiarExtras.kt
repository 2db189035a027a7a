/*
 * Suspending wrapper that only hands the activity to Extras.limpiar.
 */
package com.talvevex.vigia.mensajes

suspend fun chatLimpiarExtras(activity: MainActivity) {
    Extras.limpiar(activity)
}
