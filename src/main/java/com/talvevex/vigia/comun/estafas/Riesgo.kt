/*
 * Numeros.evaluar returns each of these four levels for some input.
 */
package com.talvevex.vigia.comun.estafas

enum class Riesgo { NINGUNO, BAJO, SOSPECHOSO, PELIGROSO }
