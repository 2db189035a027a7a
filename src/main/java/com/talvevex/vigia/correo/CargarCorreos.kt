package com.talvevex.vigia.correo

import android.app.Activity
import com.talvevex.vigia.nube.AgendaVigia

/** Busca en la agenda de Vigía los correos que coinciden con `ultimo`. */
internal suspend fun cargarCorreos(act: Activity, ultimo: String): List<Pair<String, String>> =
    AgendaVigia.buscarCorreo(act, ultimo)
