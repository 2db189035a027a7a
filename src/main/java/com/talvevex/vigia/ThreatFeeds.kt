/*
 * Keeps a local list of malicious domains gathered from public feeds. `update` downloads each feed
 * and parses it by format into lowercase domains. It merges them with the stored file, keyed by
 * the time each domain was last seen, and rewrites the file. `load` reads back only the domain
 * column as a set. The time and size of the last rewrite go to shared preferences, which
 * `lastUpdate` and `count` read.
 */
package com.talvevex.vigia

import android.content.Context
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Base de amenazas externa: listas públicas de dominios maliciosos que se
 * descargan al móvil y las consulta Reputation además de las listas del
 * autor.
 */
object ThreatFeeds {

    private const val TAG = "VigiaFeeds"
    private const val PREFS = "vigia"
    private const val K_LAST = "feedsLastUpdate"
    private const val K_COUNT = "feedsCount"
    /**
     * Each line of this file is a domain, a tab, then its last-seen time in epoch milliseconds.
     */
    private const val FILE = "amenazas.tsv"

    /**
     * Enforced against characters read in `download`, not raw bytes: 8 × 1024 × 1024 = 8,388,608
     * characters per feed.
     */
    private const val MAX_BYTES = 8L * 1024 * 1024
    /** Las amenazas que no se han vuelto a ver en más de 30 días caducan. */
    private const val KEEP_MS = 30L * 86_400_000L
    /**
     * When the merge exceeds this cap, the entries with the oldest last-seen times are dropped.
     */
    private const val MAX_DOMAINS = 200_000

    private enum class Format { HOSTFILE, DOMAINS, URLS }
    private class Feed(val name: String, val url: String, val format: Format)

    private val feeds = listOf(
        Feed("URLhaus", "https://urlhaus.abuse.ch/downloads/hostfile/", Format.HOSTFILE),
        Feed(
            "Phishing.Database",
            "https://raw.githubusercontent.com/Phishing-Database/Phishing.Database/" +
                "master/phishing-domains-NEW-today.txt",
            Format.DOMAINS,
        ),
    )

    /**
     * Needs at least two dot-separated labels of lowercase letters, digits or inner hyphens. So
     * "a-b.example.org" passes, while "example" and "-a.org" fail.
     */
    private val domainRegex =
        Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$")

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns 0 until an update has succeeded at least once.
     */
    fun lastUpdate(ctx: Context): Long = sp(ctx).getLong(K_LAST, 0L)

    fun count(ctx: Context): Int = sp(ctx).getInt(K_COUNT, 0)

    /** Marca del archivo (ms), o 0 si no existe. */
    fun fileStamp(ctx: Context): Long =
        file(ctx).let { if (it.exists()) it.lastModified() else 0L }

    /** Dominios cargados desde disco. */
    fun load(ctx: Context): Set<String> {
        val f = file(ctx)
        if (!f.exists()) return emptySet()
        val set = HashSet<String>()
        try {
            f.forEachLine { line ->
                val domain = line.substringBefore('\t')
                if (domain.isNotEmpty()) set.add(domain)
            }
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo leer la base", e)
        }
        return set
    }

    /**
     * Descarga las listas, conserva las maliciosas vistas en los últimos
     * 30 días y regraba el archivo. Devuelve true si al menos una lista
     * se pudo descargar.
     */
    @Synchronized
    fun update(ctx: Context): Boolean {
        val now = System.currentTimeMillis()
        val fetched = HashSet<String>()
        var ok = 0
        for (feed in feeds) {
            try {
                // A feed that fails to download or parse is skipped, and the others are still
                // merged.
                val domains = parse(download(feed.url), feed.format)
                fetched.addAll(domains)
                ok++
                Log.i(TAG, "${feed.name}: ${domains.size} dominios")
            } catch (e: Exception) {
                Log.w(TAG, "${feed.name}: fallo al descargar (${e.message})")
            }
        }
        // With no feed fetched, the file and preferences stay untouched, so stored entries do not
        // age out.
        if (ok == 0) return false

        // Mezcla: lo recién visto se marca a ahora; lo acumulado se conserva
        // solo si tiene menos de 30 días.
        val merged = LinkedHashMap<String, Long>()
        val f = file(ctx)
        if (f.exists()) {
            try {
                f.forEachLine { line ->
                    val domain = line.substringBefore('\t')
                    // A missing or non-numeric timestamp becomes 0, which always exceeds `KEEP_MS`
                    // and drops the entry.
                    val seen = line.substringAfter('\t', "0").toLongOrNull() ?: 0L
                    if (domain.isNotEmpty() && now - seen < KEEP_MS) merged[domain] = seen
                }
            } catch (e: Exception) {
                Log.w(TAG, "Base anterior ilegible; se rehace", e)
            }
        }
        // Re-seen domains get `now`, restarting their 30-day window. Entries not re-seen keep
        // their old stamp, so one seen 29 days ago survives and one seen 31 days ago is gone.
        for (d in fetched) merged[d] = now

        // Sorting newest first before the cap keeps the most recently seen domains.
        val final = merged.entries
            .sortedByDescending { it.value }
            .take(MAX_DOMAINS)

        // The temp file is written first, so an exception while writing leaves the previous file
        // in place and propagates out of `update`.
        val tmp = File(ctx.filesDir, "$FILE.tmp")
        tmp.bufferedWriter(Charsets.UTF_8).use { w ->
            for (e in final) {
                w.write(e.key)
                w.write('\t'.code)
                w.write(e.value.toString())
                w.write('\n'.code)
            }
        }
        // If the rename fails, the old file is deleted and the rename is tried once more.
        if (!tmp.renameTo(f)) {
            f.delete()
            tmp.renameTo(f)
        }
        sp(ctx).edit()
            .putLong(K_LAST, now)
            .putInt(K_COUNT, final.size)
            .apply()
        Log.i(TAG, "Base de amenazas actualizada: ${final.size} dominios")
        return true
    }

    private fun download(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 20_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("User-Agent", "Vigia-Movil/1.0.0 (app.example)")
            // Any status other than 200, redirects included, throws, and `update` catches it per
            // feed.
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            val sb = StringBuilder()
            var total = 0L
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                val buf = CharArray(8192)
                while (true) {
                    val n = reader.read(buf)
                    if (n <= 0) break
                    total += n
                    if (total > MAX_BYTES) error("lista demasiado grande")
                    sb.append(buf, 0, n)
                }
            }
            return sb.toString()
        } finally {
            conn.disconnect()
        }
    }

    private fun parse(text: String, format: Format): Set<String> {
        val out = HashSet<String>()
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            val candidate = when (format) {
                Format.HOSTFILE -> line.split(Regex("\\s+")).getOrNull(1) ?: continue
                Format.DOMAINS -> line
                Format.URLS -> Reputation.host(line).substringBefore(':')
            }
            val domain = candidate.lowercase().removePrefix("www.")
            if (domain == "localhost") continue
            if (domainRegex.matches(domain)) out.add(domain)
        }
        return out
    }
}
