/*
 * Identifies a non-contact caller in up to two passes, writing results into the shared identidad
 * state. The first lookup runs only while identidad is null, with buscando true for its duration;
 * if the identity then has neither a name nor an iaMotivo, a second lookup runs eight seconds
 * later.
 */
package com.talvevex.vigia.telefono

import androidx.compose.runtime.MutableState
import com.talvevex.vigia.comun.Identidad
import com.talvevex.vigia.comun.Identificador
import com.talvevex.vigia.comun.Quien
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun identificarLlamada(quien: Quien, num: String, activity: LlamadaActivity, identidad: MutableState<Identidad?>, buscando: MutableState<Boolean>) {
    if (quien.idContacto == null && num.isNotEmpty() && identidad.value == null && Identificador.activo(activity)) {
        buscando.value = true
        val id = withContext(Dispatchers.IO) { activity.identificar(num) }
        identidad.value = id
        buscando.value = false
    }
    if (quien.idContacto != null || num.isEmpty()) return
    if (identidad.value?.nombre != null) return
    if (identidad.value?.iaMotivo != null || !Identificador.activo(activity)) return
    // Sin nombre todavía: se espera unos segundos y se hace una segunda búsqueda.
    delay(8000)
    val segunda = withContext(Dispatchers.IO) { activity.identificarIa(num) }
    // A null second result keeps the earlier identity instead of clearing it.
    if (segunda != null) identidad.value = segunda
}
