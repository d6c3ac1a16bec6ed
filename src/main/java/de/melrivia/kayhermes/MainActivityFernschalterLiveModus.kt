package de.melrivia.kayhermes

import android.util.Log

/** Live-Modus remote schalten: nur bei Änderung in den Store schreiben und loggen. */
class MainActivityFernschalterLiveModus(private val activity: MainActivity) : (Boolean) -> Unit {
    /**
     * An unchanged value means no write and no log lines, so repeated polls stay silent.
     */
    override fun invoke(want: Boolean) {
        // An unset flag counts as on. Unlike the echo switch, a change here does not restart the
        // service.
        if (Store.getBool(activity, "live_modus", true) != want) {
            Store.setBool(activity, "live_modus", want)
            Log.i("GEMMA", "live-modus remote: ${if (want) "an" else "aus"}")
            StationService.erkLogZeile("live: Fern-Schalter ${if (want) "an" else "aus"}")
        }
    }
}
