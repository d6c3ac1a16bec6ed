/*
 * Applies a remote echo-channel switch; the stored value defaults to true, so a first call with
 * true changes nothing.
 */
package de.melrivia.kayhermes

import android.content.Intent
import android.util.Log

/** Echo-Kanal-Schalter kommt remote: bei Änderung speichern und Service neu starten. */
class MainActivityFernschalterEchoAec(private val activity: MainActivity) : (Boolean) -> Unit {
    override fun invoke(want: Boolean) {
        if (Store.getBool(activity, "echo_aec", true) != want) {
            Store.setBool(activity, "echo_aec", want)
            Log.i("GEMMA", "echo-kanal remote: ${if (want) "an" else "aus"}")
            val svc = Intent(activity, StationService::class.java)
            // Stopping first makes the following start create the service anew instead of reaching
            // the running instance.
            activity.stopService(svc)
            activity.startForegroundService(svc)
        }
    }
}
