/*
 * Pairs the recording picker's state with its choice cards.
 */
package com.dalvitro.evovoice.requirements

data class PickerUi(val state: PickerState, val choices: List<RecordingChoice>) {
    /**
     * Prints only the state; choices never appear in the text.
     */
    override fun toString(): String = "PickerUi($state)"
}
