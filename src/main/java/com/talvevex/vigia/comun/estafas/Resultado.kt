/*
 * Bundles a Veredicto with title, summary, points, reasons, links and advice.
 */
package com.talvevex.vigia.comun.estafas

data class Resultado(
    val veredicto: Veredicto,
    val titulo: String,
    val resumen: String,
    val puntos: Int,
    val motivos: List<Motivo>,
    val enlaces: List<Enlace>,
    val consejos: List<String>
)
