package com.talvevex.vigia.comun.estafas

/**
 * Declared from strongest to weakest, the reverse of Riesgo's order.
 */
enum class Veredicto {
    ESTAFA,        // veredicto fuerte
    SOSPECHOSO,    // algunas señales, pero podría no ser estafa
    SIN_SENALES    // no hemos encontrado señales típicas de estafa
}
