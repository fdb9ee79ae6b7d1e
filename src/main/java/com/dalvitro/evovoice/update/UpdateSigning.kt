package com.dalvitro.evovoice.update

/** The release keys the sums' signature is checked against; [required] makes a missing signature fail. */
data class UpdateSigning(val publicKeysB64: List<String>, val required: Boolean) {
    /** Required without keys still checks, and so fails closed. */
    val enabled: Boolean get() = required || publicKeysB64.isNotEmpty()
}
