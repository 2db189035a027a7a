package com.talvevex.vigia.telefono

import com.talvevex.vigia.comun.Identidad
import com.talvevex.vigia.comun.Identificador

/**
 * Differs from ConsultaLlamadaActivada only in leaving the fourth argument of consultar unset.
 */
class ConsultaLlamada(
    private val activity: LlamadaActivity,
    private val num: String
) {
    // Consulta la identidad del número con el cuarto parámetro por defecto
    suspend operator fun invoke(): Identidad? = Identificador.consultar(activity, num, 4000)
}
