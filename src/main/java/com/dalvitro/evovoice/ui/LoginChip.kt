/*
 * Sign-in realm chips, each with a copy key; LoginRules.chips picks which show.
 */
package com.dalvitro.evovoice.ui

internal enum class LoginChip(val copyKey: String) {
    PERSONAL("login_envPersonal"),
    ORG("login_envOrg"),
    DEV("login_envDev"),
}
