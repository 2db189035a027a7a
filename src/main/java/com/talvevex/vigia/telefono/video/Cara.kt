package com.talvevex.vigia.telefono.video

// Filtros de retoque de la cara, con su texto visible.
enum class Cara(val texto: String) {
    /**
     * NINGUNO leaves the face untouched; LOS_DOS applies both retouches.
     */
    NINGUNO("Natural"),
    SUAVIZAR("Piel suave"),
    LUZ("Más luz"),
    LOS_DOS("Suave y luz")
}
