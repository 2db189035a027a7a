/*
 * Suspending wrapper passing the activity and thread id to Sms.marcarLeidos.
 */
package com.talvevex.vigia.mensajes

suspend fun chatMarcarLeidos(activity: MainActivity, hilo: Long) {
    Sms.marcarLeidos(activity, hilo)
}
