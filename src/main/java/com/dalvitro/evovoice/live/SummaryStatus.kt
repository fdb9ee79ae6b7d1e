/*
 * Declares the fixed set of summary states: none, pending, done and failed.
 */
package com.dalvitro.evovoice.live

enum class SummaryStatus { NONE, PENDING, DONE, FAILED }
