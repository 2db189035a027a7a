package com.talvevex.vigia.correo

/**
 * Proveedor cuyo correo se entra con OAuth (sin contraseña): Google y Microsoft.
 *
 * El tráfico lo lleva IMAP/SMTP; lo que cambia es que donde la app pedía una
 * contraseña pide permiso al proveedor.
 */
enum class ProveedorOAuth(
    val id: String,
    val etiqueta: String,
    val clientId: String,
    val clientSecret: String?,
    val authorizeUrl: String,
    val tokenUrl: String,
    val scopes: String,
    /** Equipo al que vuelve la autorización por loopback. */
    val redirectHost: String,
    val imap: Servidor,
    val smtp: Servidor,
    /** URI de redirección personalizado (esquema reverse-DNS), si el proveedor lo usa. */
    val customRedirectUri: String? = null,
) {
    /**
     * No client secret is sent. The custom redirect is the client id written in reverse-DNS form.
     */
    GOOGLE(
        id = "google",
        etiqueta = "Google (Gmail)",
        clientId = "<GOOGLE_CLIENT_ID>.apps.googleusercontent.com",
        clientSecret = null,
        authorizeUrl = "https://accounts.google.com/o/oauth2/v2/auth",
        tokenUrl = "https://oauth2.googleapis.com/token",
        scopes = "https://mail.google.com/ openid email profile",
        redirectHost = "127.0.0.1",
        imap = Servidor("imap.gmail.com", 993, "ssl"),
        smtp = Servidor("smtp.gmail.com", 465, "ssl"),
        customRedirectUri =
            "com.googleusercontent.apps.<GOOGLE_CLIENT_ID>:/oauth2redirect",
    ),
    /**
     * offline_access requests a refresh token. SMTP here goes over 587 with STARTTLS instead of
     * implicit SSL.
     */
    MICROSOFT(
        id = "microsoft",
        etiqueta = "Microsoft (Outlook / Hotmail)",
        clientId = "<MICROSOFT_CLIENT_ID>",
        clientSecret = null,
        authorizeUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
        tokenUrl = "https://login.microsoftonline.com/common/oauth2/v2.0/token",
        scopes = "offline_access openid email profile https://outlook.office.com/IMAP.AccessAsUser.All https://outlook.office.com/SMTP.Send",
        redirectHost = "localhost",
        imap = Servidor("outlook.office365.com", 993, "ssl"),
        smtp = Servidor("smtp.office365.com", 587, "starttls"),
    );

    /** URI de redirección por loopback en el [puerto] local escuchado. */
    fun redirectUri(puerto: Int): String = "http://$redirectHost:$puerto"

    companion object {
        /**
         * Matching trims and ignores case; a null id matches no entry and returns null.
         */
        fun deId(id: String?): ProveedorOAuth? =
            entries.find { it.id.equals(id?.trim(), true) }

        /** Proveedor al que corresponde un correo, si es de los que van por OAuth. */
        fun paraCorreo(correo: String): ProveedorOAuth? {
            val dominio = correo.trim().substringAfterLast('@', "").lowercase()
            return when {
                dominio in setOf("gmail.com", "googlemail.com") -> GOOGLE
                // Outlook/Hotmail/Live/MSN comparten el login de Microsoft; sólo se
                // reconocen esos dominios de consumo.
                dominio.startsWith("outlook.") || dominio.startsWith("hotmail.") ||
                    dominio.startsWith("live.") || dominio == "msn.com" -> MICROSOFT
                else -> null
            }
        }
    }
}
