package com.talvevex.vigia.telefono.video

// Los niveles de calidad de la transmisión saliente: resolución, fps, bitrate y texto visible.
enum class Calidad(val ancho: Int, val alto: Int, val fps: Int, val bitrate: Int, val texto: String) {
    /**
     * Both levels are 16:9, e.g. 1280/720 = 1920/1080.
     */
    HD(1280, 720, 30, 2500000, "HD 720p"),
    FULL_HD(1920, 1080, 30, 4500000, "Full HD 1080p");
}
