package com.talvevex.vigia.comun.estafas

/** Escalón de gravedad en el que cae cada hallazgo. */
enum class Gravedad { ALTA, MEDIA, BAJA }
