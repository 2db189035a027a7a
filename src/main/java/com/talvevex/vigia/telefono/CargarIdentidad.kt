package com.talvevex.vigia.telefono

import androidx.compose.runtime.MutableState
import com.talvevex.vigia.comun.Identidad
import com.talvevex.vigia.comun.Identificador
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * La trae a pedido y la deja pegada al estado.
 *
 * Solo la consulta si todavía no está cargada.
 */
suspend fun cargarIdentidad(
    identidad: MutableState<Identidad?>,
    activity: MainActivity,
    numero: String
) {
    // Already loaded: return without querying again, so the lookup runs at most once per state
    // once a value is held.
    if (identidad.value != null) return
    // The lookup runs on the IO dispatcher; the state is written back on the caller's context.
    identidad.value = withContext(Dispatchers.IO) {
        Identificador.consultar(activity, numero, 6000)
    }
}
