/*
 * Three stages whose declaration order fixes each ordinal and how they compare.
 */
package com.dalvitro.evovoice.notice

enum class PreparingStage { WAITING, WAITING_LONG, LONG_STAY }
