package com.dalvitro.evovoice.util

import java.io.File

/**
 * Attempts to delete the file and returns true if it either succeeded deleting it or noticed that it
 * was not there in the first place. Convenient extension method to use when you're not particularly
 * interested in knowing this, especially to clean up temporary files, without writing
 * ```
 * if (!file.delete() && file.exists()) { ... }
 * ```
 * or
 * ```
 * if (file.exists() && !file.delete()) { ... }
 * ```
 * Essentially returns if the file is no longer there in the filesystem.
 */
fun File.deleteQuietly(): Boolean {
    // exists() runs only after delete() fails, so a file that was never there, or was removed
    // meanwhile, still counts as gone.
    return delete() || !exists()
}

/** [deleteQuietly] for callers that pass the file. */
@JvmName("deleteFileQuietly")
fun deleteQuietly(file: File): Boolean = file.deleteQuietly()
