package com.dalvitro.evovoice.update

/** Why a download or install did not go through. */
enum class UpdateFailure {
    NETWORK, NO_HASH, HASH_MISMATCH, TOO_LARGE, STORAGE, INSTALL_PERMISSION, LAUNCH,
    SIGNATURE_MISSING, SIGNATURE_INVALID,
}
