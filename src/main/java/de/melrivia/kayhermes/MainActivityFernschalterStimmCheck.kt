package de.melrivia.kayhermes

import android.util.Log

/** Stimm-Check remote aktivieren: setzt das Flag im Store. */
class MainActivityFernschalterStimmCheck(private val activity: MainActivity) : () -> Unit {
    /**
     * Each call writes the flag and logs again, even when it is already on.
     */
    override fun invoke() {
        // This only ever turns the flag on. It is never cleared here.
        Store.setBool(activity, "stimm_check", true)
        Log.i("GEMMA", "stimm-check remote aktiviert")
    }
}
