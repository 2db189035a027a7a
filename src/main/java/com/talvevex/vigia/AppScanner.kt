/*
 * Finds installed apps that did not come from a recognized store and rates each as an AppRisk. The
 * scan method covers every installed package and scanPackage covers one; both use assess. Assess
 * drops system apps, this app, ignored packages and trusted-store installs, then counts sensitive
 * requested permissions. The level depends only on that count.
 */
package com.talvevex.vigia

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest

/** Recolecta las apps instaladas fuera de las tiendas reconocidas y evalua riesgo. */
object AppScanner {

    /**
     * Exact permission strings; only the number matched affects the level.
     */
    private val dangerous = listOf(
        "android.permission.READ_SMS",
        "android.permission.SEND_SMS",
        "android.permission.RECEIVE_SMS",
        "android.permission.READ_CONTACTS",
        "android.permission.RECORD_AUDIO",
        "android.permission.READ_CALL_LOG",
        "android.permission.CAMERA",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.SYSTEM_ALERT_WINDOW",
        "android.permission.REQUEST_INSTALL_PACKAGES"
    )

    /**
     * A null installer never matches, so unknown origins are always reported.
     */
    private val trustedStores = setOf(
        "com.android.vending",          // Play Store
        "com.google.android.feedback"
    )

    /** @param ignored paquetes que se omiten del analisis. */
    fun scan(ctx: Context, ignored: Set<String> = emptySet()): List<AppRisk> {
        val pm = ctx.packageManager
        val out = mutableListOf<AppRisk>()
        for (p in pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            assess(ctx, pm, p, ignored)?.let { out += it }
        }
        // Level 2 first; the sort is stable, so equal levels keep package-manager order.
        return out.sortedByDescending { it.level }
    }

    fun scanPackage(ctx: Context, pkg: String, ignored: Set<String> = emptySet()): AppRisk? = try {
        val pm = ctx.packageManager
        @Suppress("DEPRECATION")
        val p = pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
        assess(ctx, pm, p, ignored)
    } catch (_: PackageManager.NameNotFoundException) { null }

    private fun assess(ctx: Context, pm: PackageManager, p: PackageInfo, ignored: Set<String>): AppRisk? {
        val ai = p.applicationInfo ?: return null
        if (ai.flags and ApplicationInfo.FLAG_SYSTEM != 0) return null   // del sistema
        if (p.packageName == ctx.packageName) return null                // nuestra propia app
        if (p.packageName in ignored) return null                        // ignorada

        val installer = installerOf(pm, p.packageName)
        val trusted = installer != null && installer in trustedStores
        if (trusted) return null

        val perms = p.requestedPermissions?.toSet() ?: emptySet()
        val found = dangerous.filter { it in perms }
        val reasons = mutableListOf<String>()
        // Each reported app gets exactly one origin reason, chosen by whether the installer is
        // null.
        reasons += if (installer == null) "Origen de instalacion desconocido" else "Instalada fuera de Google Play"
        if (found.isNotEmpty()) reasons += "Pide permisos sensibles: ${found.size}"
        // Four or more matches mean risky: SEND_SMS, READ_SMS, CAMERA and RECORD_AUDIO give 2;
        // three or zero give 1.
        val level = if (found.size >= 4) 2 else 1

        return AppRisk(
            label = pm.getApplicationLabel(ai).toString(),
            pkg = p.packageName,
            level = level,
            reasons = reasons,
            sha256 = ""
        )
    }

    private fun installerOf(pm: PackageManager, pkg: String): String? = try {
        // Any exception here becomes null, which assess reports as unknown origin.
        if (Build.VERSION.SDK_INT >= 30) pm.getInstallSourceInfo(pkg).installingPackageName
        else @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
    } catch (_: Exception) { null }

    private fun sha256(path: String?): String = try {
        if (path == null) ""
        else {
            val md = MessageDigest.getInstance("SHA-256")
            File(path).inputStream().use { fis ->
                val buf = ByteArray(8192); var n: Int
                // Streams the file in 8 KB chunks until read returns no data.
                while (fis.read(buf).also { n = it } > 0) md.update(buf, 0, n)
            }
            // Two lowercase hex digits per byte give 64 characters.
            md.digest().joinToString("") { "%02x".format(it) }
        }
    } catch (_: Exception) { "" }
}
