package com.talvevex.vigia.telefono.nube

/**
 * Lógica pura de la mezcla de tres vías para decidir qué guardar y en dónde.
 *
 * Dado el estado del móvil (movil), de Google (nube) y el de la última sincronización (base —la
 * foto común de cuando los dos estaban de acuerdo—, null en la primera vez), el algoritmo decide
 * el estado final y qué acciones aplicar en el móvil y en Google.
 *
 * Reglas:
 *  - Sin base (primera vez): si el contacto está en los dos lados se unen; si no, se toma el
 *    que exista.
 *
 *  - Con base, por contacto:
 *    - Si el móvil no ha cambiado respecto a la base, se queda la versión de Google.
 *    - Si sólo ha cambiado el móvil, se queda la versión del móvil.
 *    - Si han cambiado los dos, se unen (o se queda el lado que exista).
 *  - Borrar: si el resultado no existe y el móvil lo tenía, se borra del móvil.
 *    - Si hay más de maxBorrados para borrar, no se borra ninguno: se conservan los del móvil.
 *  - Marcador "subir": true si el estado final difiere de lo que hay en Google (claves distintas
 *    o algún contacto con otra huella).
 */
object Mezcla {

    /** Ejecuta la mezcla de [movil], [nube] y [base]. */
    fun mezclar(
        movil: Map<String, Persona>,
        nube: Map<String, Persona>,
        base: Map<String, Persona>?, // null = primera vez
        /** Umbral de seguridad: si hay más borrados que este número, no se borra ninguno
         * y se conservan en el estado final los contactos del móvil. */
        maxBorrados: Int = 10,
    ): Resultado {
        val final = mutableMapOf<String, Persona>()
        val crearEnMovil = mutableListOf<Persona>()
        val cambiarEnMovil = mutableListOf<Persona>()
        val borrarDelMovil = mutableListOf<String>()

        // Keys are kept in first-seen order: phone, then Google, then base. This sets the order of
        // the create and change lists.
        val claves = LinkedHashSet<String>().apply {
            addAll(movil.keys); addAll(nube.keys); base?.keys?.let(::addAll)
        }
        for (key in claves) {
            val p = movil[key]
            val g = nube[key]
            val bAnt = base?.get(key)

            // Null hashes compare equal, so a contact missing from both the phone and the base
            // counts as unchanged, while one deleted from the phone counts as changed.
            val cambioMovil: Boolean = base != null && p?.huella() != bAnt?.huella() // cambio respecto a base
            val cambioNube: Boolean = base != null && g?.huella() != bAnt?.huella() // cambio respecto a base

            // Branch order matters: when the phone is unchanged, Google's side is taken even if it
            // is null, so a deletion in Google also removes the contact from the phone.
            val est: Persona? = when {
                base == null ->
                    if (p != null && g != null) Persona.unir(p, g) // primera vez: se unen los dos
                    else p ?: g

                // El móvil no ha cambiado: se queda la versión de Google
                !cambioMovil -> g

                // Sólo ha cambiado el móvil: se queda la versión del móvil
                !cambioNube -> p

                // Ambos cambiados: se unen
                p != null && g != null -> Persona.unir(p, g)

                // Ambos cambiados y sólo existe uno de los lados: se queda ése.
                p != null -> p
                else -> g
            }
            // No queda contacto en el estado final
            if (est == null) {
                // Nothing to do on the phone. Leaving the contact out of final makes subir true if
                // Google still has it.
                if (p != null) {
                    // Estaba en el móvil: hay que borrarlo de allí
                    borrarDelMovil += key
                }
                continue
            }
            final[key] = est

            when {
                p == null                -> crearEnMovil += est
                // Compared by hash, so differences that huella ignores, such as list order or
                // email case, cause no change.
                p.huella() == est.huella() -> { /* el móvil ya tiene los datos */ }
                else                     -> cambiarEnMovil += est
            }
        }

        // Borrado protegido: si hay demasiados borrados, no se borra ninguno.
        if (borrarDelMovil.size > maxBorrados) {
            // Se conservan en el estado final los contactos del móvil.
            for (key in borrarDelMovil) {
                // Restored contacts go into final with no phone action, so subir is true and
                // Google gets them back. With maxBorrados 10, eleven deletions are all cancelled,
                // but ten go ahead.
                val p = movil[key]
                if (p != null) final[key] = p
            }
            borrarDelMovil.clear()
        }

        // ¿Cambian los datos de Google? Compara el final con la nube actual.
        val subir = nube.keys != final.keys ||
            final.any { (id, f) -> nube[id]?.huella() != f.huella() }

        return Resultado(final, crearEnMovil, cambiarEnMovil, borrarDelMovil, subir)
    }
}
