/*
 * Enumerates four consent purposes: record, file, retry and live.
 */
package com.dalvitro.evovoice.consent

enum class ConsentPurpose { RECORD, FILE, RETRY, LIVE }
