package com.dalvitro.evovoice.update

/** Routes the "update available" surface to a channel; [NONE] means no
 *  surface at all. */
enum class UpdateChannel { PLAY, URL, NONE }
