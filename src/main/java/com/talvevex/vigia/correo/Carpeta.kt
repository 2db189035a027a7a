/*
 * Maps each folder to the IMAP names that different servers and languages may use for it, with
 * nombre as the label.
 */
package com.talvevex.vigia.correo

/** Carpetas de correo y los nombres IMAP con que pueden aparecer. */
enum class Carpeta(val nombre: String, val candidatos: List<String>) {
    /**
     * INBOX is the only candidate because IMAP reserves that name for the inbox.
     */
    ENTRADA("Entrada", listOf("INBOX")),
    ENVIADOS("Enviados", listOf("Sent", "[Gmail]/Enviados", "[Gmail]/Sent Mail", "Enviados",
        "Sent Items", "Elementos enviados", "INBOX.Sent", "Sent Messages")),
    SPAM("Spam", listOf("Junk", "Spam", "[Gmail]/Spam", "Correo no deseado", "Junk Email",
        "INBOX.Junk", "INBOX.spam", "Bulk Mail")),
    PAPELERA("Papelera", listOf("Trash", "[Gmail]/Papelera", "[Gmail]/Trash", "Papelera",
        "Deleted Items", "Elementos eliminados", "INBOX.Trash", "Deleted Messages")),
}
