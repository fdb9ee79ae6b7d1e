/*
 * Maps wire strings to item states; unknown or null strings become PROPOSED.
 */
package com.dalvitro.evovoice.requirements

enum class ItemState(val wire: String) {
    PROPOSED("proposed"), CONFIRMED("confirmed"), REVISED("revised"), DROPPED("dropped");

    companion object { fun of(s: String?) = entries.find { it.wire == s } ?: PROPOSED }
}
