package com.talvevex.vigia

/** Resultado del analisis de una app instalada. level: 1 revisar, 2 riesgoso. */
data class AppRisk(
    val label: String,
    val pkg: String,
    val level: Int,
    val reasons: List<String>,
    val sha256: String
)
