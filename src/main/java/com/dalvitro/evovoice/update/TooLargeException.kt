package com.dalvitro.evovoice.update

import java.io.IOException

// TooLargeException signals that a download exceeded its byte cap.
class TooLargeException : IOException("too large")
