/*
 * Three consent stages declared in order: NONE, TERMS, PARTICIPANTS.
 */
package com.dalvitro.evovoice.consent

enum class ConsentStage { NONE, TERMS, PARTICIPANTS }
