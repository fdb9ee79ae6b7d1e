/*
 * Maps wire strings to item kinds; unknown or null strings become OTHER.
 */
package com.dalvitro.evovoice.requirements

enum class ItemKind(val wire: String) {
    FEATURE("feature"), CHANGE("change"), QUESTION("question"), TODO("todo"), OTHER("other");

    companion object { fun of(s: String?) = entries.find { it.wire == s } ?: OTHER }
}
