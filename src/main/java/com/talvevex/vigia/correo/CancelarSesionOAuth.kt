package com.talvevex.vigia.correo

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Cancela la autorización OAuth en curso cuando se descarta el efecto.
 */
class CancelarSesionOAuth(
    private val sesionOAuthState: MutableState<OAuthCorreo.SesionOAuth?>
) : DisposableEffectResult {
    override fun dispose() {
        // The state is null when no authorization is pending, so this does nothing then.
        sesionOAuthState.value?.cancelar()
    }
}
