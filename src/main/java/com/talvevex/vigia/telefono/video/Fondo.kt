/*
 * Video background choices, each with its display label; Filtros saves the constant's name, so
 * renaming one resets saved choices to NINGUNO.
 */
package com.talvevex.vigia.telefono.video

enum class Fondo(val texto: String) {
    NINGUNO("Sin efecto"),
    DESENFOCAR("Desenfocar"),
    COLOR("Color liso"),
    FOTO("Mi foto"),
}
