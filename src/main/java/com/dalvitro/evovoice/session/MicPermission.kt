/*
 * Four mic permission states that HomeModel maps to home controls.
 */
package com.dalvitro.evovoice.session

enum class MicPermission {
    NOT_DETERMINED, GRANTED, DENIED, BLOCKED;
}
