package com.talvevex.vigia.mensajes

import java.nio.charset.Charset
import kotlin.text.Charsets

/** charset numérico IANA usado en las cabeceras MMS. */
internal fun charsetDe(mib: Int): Charset = try {
    // Any number not listed, including 0 and negatives, falls through to UTF-8.
    when (mib) {
        3 -> Charsets.US_ASCII
        4 -> Charsets.ISO_8859_1
        1000 -> Charsets.UTF_16BE
        1013 -> Charsets.UTF_16BE
        1014 -> Charsets.UTF_16LE
        1015 -> Charsets.UTF_16
        else -> Charsets.UTF_8          // 106 (UTF-8) y el resto
    }
} catch (_: Exception) {
    Charsets.UTF_8
}
