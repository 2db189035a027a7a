package com.talvevex.vigia

/**
 * Created only by License.verify, after the signature and edition checks pass.
 */
data class LicenseInfo(
    val edition: String,   // vigia_pro | vigia_hogar
    val plan: String,      // "life" = de por vida
    val email: String,
    val expiry: Long,      // epoch ms; 0 = sin caducidad (de por vida)
    val devices: Int,
)
