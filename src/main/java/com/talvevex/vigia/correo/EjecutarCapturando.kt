package com.talvevex.vigia.correo

/** Ejecuta una operación y devuelve su Result capturando cualquier excepción. */
internal suspend fun ejecutarCapturando(f: () -> Unit): Result<Unit> = runCatching(f)
