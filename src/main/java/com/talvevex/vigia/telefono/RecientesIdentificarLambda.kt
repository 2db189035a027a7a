/*
 * Looks up who number n belongs to through Identificador.consultar, returning a nullable Identidad
 * to callers that need a no-argument function.
 */
package com.talvevex.vigia.telefono

import com.talvevex.vigia.comun.Identidad
import com.talvevex.vigia.comun.Identificador

class RecientesIdentificarLambda(private val activity: MainActivity, private val n: String) : Function0<Identidad?> {
    override fun invoke(): Identidad? = Identificador.consultar(activity, n, 5000)
}
