/*
 * Loads the number's logo into a produced-state image, decoding it on the IO dispatcher.
 */
package com.talvevex.vigia.telefono

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.talvevex.vigia.comun.Identidad
import com.talvevex.vigia.comun.Identificador
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<ImageBitmap?>.cargarLogo(idc: Long?, num: String, identidad: MutableState<Identidad?>, activity: LlamadaActivity) {
    // Only non-contacts with a non-empty number whose identity has logo == true get a lookup;
    // anything else, including a null identity, sets null.
    value = if (idc == null && num.isNotEmpty() && identidad.value?.logo == true) {
        withContext(Dispatchers.IO) { Identificador.logo(activity, num)?.asImageBitmap() }
    } else null
}
