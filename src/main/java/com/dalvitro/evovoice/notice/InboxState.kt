/*
 * Names the phases the notices inbox screen can be in.
 */
package com.dalvitro.evovoice.notice

enum class InboxState { LOADING, SUCCESS, EMPTY, ERROR, OFFLINE }
