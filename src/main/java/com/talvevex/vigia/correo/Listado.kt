package com.talvevex.vigia.correo

/** Resultado de listar: los resúmenes y el UIDVALIDITY de la carpeta. */
data class Listado(
    val uidValidity: Long,
    val mensajes: List<Resumen>,
)
