package com.dalvitro.evovoice.upload

import java.io.IOException

/** Thrown when a response body exceeds the read cap. */
class ResponseTooLargeException : IOException("response too large")
