/*
 * Copy keys and arguments for the version and build lines, filled by loginVersionLines.
 */
package com.dalvitro.evovoice.ui

internal data class LoginVersionLines(
    val versionKey: String,
    val versionArg: String,
    val buildKey: String,
    val buildArg: Int
)
