/*
 * Reports whether the call uses 2G by delegating to the activity.
 */
package com.talvevex.vigia.telefono

fun llamadaVaPor2G(activity: LlamadaActivity): Boolean {
    return activity.llamadaEn2G()
}
