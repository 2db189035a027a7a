package com.talvevex.vigia.telefono.video

// Las fases de una videollamada.
enum class Fase { LIBRE, LLAMANDO, SONANDO, CONECTANDO, EN_CURSO, TERMINADA }
