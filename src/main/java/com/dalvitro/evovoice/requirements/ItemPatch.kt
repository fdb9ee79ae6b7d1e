/*
 * Builds one-field JSON patch bodies for an item, one factory per editable field, each serialized
 * to a string when the patch is created.
 */
package com.dalvitro.evovoice.requirements

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The private constructor means bodies come only from the factories; toString keeps the body text
 * out of output.
 */
class ItemPatch private constructor(internal val body: String) {
    override fun toString(): String = "ItemPatch"

    companion object {
        /**
         * Sends the state's wire string, so CONFIRMED gives {"state":"confirmed"}.
         */
        fun state(state: ItemState): ItemPatch =
            ItemPatch(buildJsonObject { put("state", JsonPrimitive(state.wire)) }.toString())

        fun content(text: String): ItemPatch =
            ItemPatch(buildJsonObject { put("content", JsonPrimitive(text)) }.toString())

        fun acceptRevision(accept: Boolean): ItemPatch =
            ItemPatch(buildJsonObject { put("acceptRevision", JsonPrimitive(accept)) }.toString())

        /** Clears the open question by sending an explicit null. */
        fun clearOpenQuestion(): ItemPatch =
            ItemPatch(buildJsonObject { put("openQuestion", JsonNull) }.toString())
    }
}
