package com.talvevex.vigia.mensajes

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

/**
 * El candado de mensajes y el ajuste de avisos sin texto.
 */
object Bloqueo {

    private fun preferencias(ctx: Context) =
        ctx.getSharedPreferences("ajustes-mensajes", Context.MODE_PRIVATE)

    fun activo(ctx: Context): Boolean =
        preferencias(ctx).getBoolean("bloqueo_huella", false)

    fun poner(ctx: Context, si: Boolean) {
        preferencias(ctx).edit().putBoolean("bloqueo_huella", si).apply()
    }

    /** Si los avisos se muestran sin remitente ni texto. */
    fun avisosOcultos(ctx: Context): Boolean =
        preferencias(ctx).getBoolean("avisos_sin_texto", false)

    fun ponerAvisosOcultos(ctx: Context, si: Boolean) {
        preferencias(ctx).edit().putBoolean("avisos_sin_texto", si).apply()
    }

    /** Si hay biometría (BIOMETRIC_WEAK) o credencial del dispositivo con la que autenticar. */
    fun disponible(ctx: Context): Boolean = try {
        val bm = ctx.getSystemService(BiometricManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS
        else bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
    } catch (e: Exception) { false }

    /** Pide autenticación y llama a alAbrir si sale bien.
     *  Si el sistema falla al mostrar el diálogo, abre SIN bloquear. */
    fun pedir(a: Activity, alAbrir: () -> Unit) {
        val b = BiometricPrompt.Builder(a)
            .setTitle("Vigía Mensajes")
            .setSubtitle("Desbloquea para ver tus mensajes")
        // Huella o cara, con el PIN/patrón del sistema como alternativa.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            b.setAllowedAuthenticators(
                BiometricManager.Authenticators.BIOMETRIC_WEAK or
                    BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        } else {
            @Suppress("DEPRECATION") b.setDeviceCredentialAllowed(true)
        }
        try {
            b.build().authenticate(CancellationSignal(), a.mainExecutor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = alAbrir()
                })
        } catch (e: Exception) {
            alAbrir()
        }
    }
}
