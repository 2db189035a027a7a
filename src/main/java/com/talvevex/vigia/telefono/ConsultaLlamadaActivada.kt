package com.talvevex.vigia.telefono

import com.talvevex.vigia.comun.Identidad
import com.talvevex.vigia.comun.Identificador

/**
 * Same call and same 4000 as ConsultaLlamada. Only the fourth argument, true, differs.
 */
class ConsultaLlamadaActivada(
    private val activity: LlamadaActivity,
    private val num: String
) {
    // Consulta la identidad del número con el cuarto parámetro a true
    suspend operator fun invoke(): Identidad? = Identificador.consultar(activity, num, 4000, true)
}
