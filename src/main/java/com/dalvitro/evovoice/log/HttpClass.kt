/*
 * Reduces an HTTP status code to its class string for logging.
 */
package com.dalvitro.evovoice.log

/** HTTP status class for the `http_class` log field. */
enum class HttpClass(val wire: String) {
    C2XX("2xx"),
    C3XX("3xx"),
    C4XX("4xx"),
    C5XX("5xx"),
    OTHER("other");

    companion object {
        /**
         * Statuses outside 200 to 599, such as 101 or 0, map to OTHER.
         */
        fun of(status: Int): HttpClass = when (status) {
            in 200..299 -> C2XX
            in 300..399 -> C3XX
            in 400..499 -> C4XX
            in 500..599 -> C5XX
            else -> OTHER
        }
    }
}
