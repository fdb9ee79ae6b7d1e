package com.dalvitro.evovoice.auth

/** A buffered HTTP response. */
class HttpResponse(val status: Int, val body: String)
