package com.talvevex.vigia.correo

// Niveles del veredicto del análisis.
const val SEGURO = 0
/**
 * Higher is worse. Motor compares with `> SEGURO` and `== PELIGROSO`, so the order must hold.
 */
const val SOSPECHOSO = 1
const val PELIGROSO = 2
