/*
 * Chosen realm; LoginRules.profileFor maps ORG to PERSONAL unless organization login is on.
 */
package com.dalvitro.evovoice.ui

internal enum class LoginRealm { PERSONAL, ORG }
