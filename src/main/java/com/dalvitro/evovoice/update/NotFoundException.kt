/*
 * Thrown for HTTP 404 or 410, so callers can tell a missing file from other HTTP errors.
 */
package com.dalvitro.evovoice.update

import java.io.IOException

class NotFoundException : IOException("http status")
