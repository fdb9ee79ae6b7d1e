package com.dalvitro.evovoice.auth

import android.content.Context
import android.content.SharedPreferences

/**
 * The production [KeyValueStore]: a thin `SharedPreferences` wrapper.
 *
 * By default backed by a dedicated `SharedPreferences` file ([FILE]) rather than
 * the app's default prefs. Writes use `commit()`, not `apply()`, so they are
 * persisted synchronously before the call returns.
 */
class SharedPreferencesStore(private val prefs: SharedPreferences) : KeyValueStore {

    /**
     * Context-only callers all share the single default file, so stores built this way see each
     * other's keys.
     */
    constructor(context: Context) : this(context.getSharedPreferences(FILE, Context.MODE_PRIVATE))

    /** Uses the given private preferences file instead of [FILE]. */
    constructor(context: Context, fileName: String) : this(
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    )

    /**
     * Returns null both for a missing key and for a key that was removed.
     */
    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(values: Map<String, String>) {
        val editor = prefs.edit()
        values.forEach { (key, value) -> editor.putString(key, value) }
        editor.commit()
    }

    override fun remove(keys: Set<String>) {
        val editor = prefs.edit()
        keys.forEach(editor::remove)
        editor.commit()
    }

    /**
     * Removals and puts share one editor and one commit, so they are persisted together rather
     * than as two separate writes.
     */
    override fun update(keysToRemove: Set<String>, values: Map<String, String>) {
        val editor = prefs.edit()
        keysToRemove.forEach(editor::remove)
        values.forEach { (key, value) -> editor.putString(key, value) }
        editor.commit()
    }

    private companion object {
        // Default preferences file used when no file name is passed.
        const val FILE = "evo_voice_auth"
    }
}
