package com.dalvitro.evovoice.auth

/** The realm a sign-in belongs to: the organization's or the personal one. */
enum class AuthProfile { ORGANIZATION, PERSONAL }
