package com.dalvitro.evovoice.requirements

/** Loading and terminal states for the recording picker. */
enum class PickerState { LOADING, READY, EMPTY, FAILED, OFFLINE }
