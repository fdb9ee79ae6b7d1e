package com.dalvitro.evovoice.push

import kotlinx.serialization.Serializable

/** Device registration request body. */
@Serializable
internal data class RegisterDto(
    val deviceId: String,
    val fcmToken: String,
    val platform: String,
    val appVersion: String,
)
