/*
 * Outcome of a call check; reason is empty when neither flag is set.
 */
package com.talvevex.vigia

data class CallVerdict(val spam: Boolean, val block: Boolean, val reason: String)
