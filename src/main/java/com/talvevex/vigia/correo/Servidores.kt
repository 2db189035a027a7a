package com.talvevex.vigia.correo

/**
 * Datos de servidor sugeridos según el dominio de la dirección.
 *
 * Cada cara lleva su seguridad: «ssl» = cifrado desde el primer byte
 * (TLS directo) y «starttls» = texto plano que sube a cifrado. Para un
 * dominio desconocido se propone imap./smtp. del propio dominio (993/465 + ssl).
 */
object Servidores {
    /** Sugerencia (entrada, salida) según la parte del dominio de la dirección. */
    fun para(correo: String): Pair<Servidor, Servidor> {
        val d = correo.substringAfterLast('@', "").lowercase()
        return when {
            // Prefix tests such as «outlook.» or «yahoo.» cover every country variant, like
            // hotmail.co.uk. Exact sets only cover the listed domains.
            d in setOf("gmail.com", "googlemail.com") ->
                Servidor("imap.gmail.com", 993, "ssl") to Servidor("smtp.gmail.com", 465, "ssl")
            // This outgoing server uses 587 with starttls, unlike the 465/ssl pairs, so port and
            // seguridad must change together.
            d.startsWith("outlook.") || d.startsWith("hotmail.") || d.startsWith("live.") || d == "msn.com" ->
                Servidor("outlook.office365.com", 993, "ssl") to Servidor("smtp.office365.com", 587, "starttls")
            d.startsWith("yahoo.") || d == "ymail.com" ->
                Servidor("imap.mail.yahoo.com", 993, "ssl") to Servidor("smtp.mail.yahoo.com", 465, "ssl")
            d in setOf("icloud.com", "me.com", "mac.com") ->
                Servidor("imap.mail.me.com", 993, "ssl") to Servidor("smtp.mail.me.com", 587, "starttls")
            d.startsWith("gmx.") ->
                Servidor("imap.gmx.com", 993, "ssl") to Servidor("mail.gmx.com", 587, "starttls")
            d in setOf("proton.me", "protonmail.com") ->            // Proton solo por su Bridge local
                Servidor("127.0.0.1", 1143, "starttls") to Servidor("127.0.0.1", 1025, "starttls")
            d in setOf("zoho.com", "zohomail.eu") ->
                Servidor("imap.zoho.eu", 993, "ssl") to Servidor("smtp.zoho.eu", 465, "ssl")
            d == "telefonica.net" || d == "movistar.es" ->
                Servidor("imap.telefonica.net", 993, "ssl") to Servidor("smtp.telefonica.net", 465, "ssl")
            d in setOf("correo-uno.example", "correo-dos.example", "correo-tres.example") ->
                Servidor("mail.correo-uno.example", 993, "ssl") to Servidor("mail.correo-uno.example", 465, "ssl")
            // Dominio propio: sugerencia a partir del dominio.
            else -> Servidor("imap.$d", 993, "ssl") to Servidor("smtp.$d", 465, "ssl")
        }
    }

    /** Consejo de acceso para los proveedores conocidos; null si no hay ninguno. */
    fun consejo(correo: String): String? {
        // This uses the same domain extraction as para, so the advice and the suggested servers
        // agree for the same address.
        val d = correo.substringAfterLast('@', "").lowercase()
        return when {
            d in setOf("gmail.com", "googlemail.com") ->
                "Recomendado: pulsa «Conectar con Google (Gmail)» arriba. Si prefieres entrar a mano, Gmail exige una contraseña de aplicación (Cuenta de Google › Seguridad › Verificación en 2 pasos)."
            d.startsWith("outlook.") || d.startsWith("hotmail.") || d.startsWith("live.") || d == "msn.com" ->
                "Microsoft retiró el acceso con contraseña básica en Outlook/Hotmail. Pulsa «Conectar con Microsoft (Outlook / Hotmail)» arriba para iniciar sesión de forma segura."
            d.startsWith("yahoo.") ->
                "Yahoo pide una «contraseña de aplicación» (Seguridad de la cuenta)."
            d in setOf("icloud.com", "me.com", "mac.com") ->
                "iCloud pide una «contraseña específica de app» (appleid.apple.com)."
            else -> null
        }
    }
}
