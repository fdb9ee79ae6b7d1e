package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.auth.AuthProfile

/**
 * Sign-in board rules: which realm chips show, which can be chosen, and which
 * auth profile a chosen realm maps to. DEV shows only in a dev build.
 */
internal object LoginRules {
    /**
     * PERSONAL always comes first, then ORG and DEV as their flags allow.
     */
    fun chips(organizationLogin: Boolean, devBuild: Boolean): List<LoginChip> = buildList {
        add(LoginChip.PERSONAL)
        if (organizationLogin) add(LoginChip.ORG)
        if (devBuild) add(LoginChip.DEV)
    }

    /** A chip can be chosen only with organization login on, and never the DEV chip. */
    fun selectable(chip: LoginChip, organizationLogin: Boolean): Boolean =
        organizationLogin && chip != LoginChip.DEV

    /**
     * ORG falls back to PERSONAL when organization login is off, so a leftover ORG selection never
     * yields the organization profile.
     */
    fun profileFor(selected: LoginRealm, organizationLogin: Boolean): AuthProfile = when (selected) {
        LoginRealm.PERSONAL -> AuthProfile.PERSONAL
        LoginRealm.ORG -> if (organizationLogin) AuthProfile.ORGANIZATION else AuthProfile.PERSONAL
    }

    /** Width of the centered sign-in card. */
    const val CARD_WIDTH_DP = 380
}
