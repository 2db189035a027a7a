/*
 * Pairs a reason's text with its Gravedad and internal points.
 */
package com.talvevex.vigia.comun.estafas

/**
 * Being internal, puntos stays outside the public copy and component API.
 */
data class Motivo(val texto: String, val gravedad: Gravedad, internal val puntos: Int)
