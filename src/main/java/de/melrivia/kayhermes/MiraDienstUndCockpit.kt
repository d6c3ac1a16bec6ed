package de.melrivia.kayhermes

import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * MIRA-Dienst und Cockpit am Hauptschirm: [MiraDienst] laeuft, solange ein MIRA-Schluessel
 * gespeichert ist (Geraete-Kanal, Timer-Meldungen); das [MiraCockpit] zeigt die Panels des
 * Backends samt lokalem Licht, ein Tipp oeffnet das Kachel-Blatt, die Heizung den Heizungs-Screen.
 * Aufgerufen aus [MiraAnbindung.anbinden].
 */
internal fun miraDienstUndCockpit(act: MainActivity) {
    // Without a key, the service is stopped and no cockpit is added.
    if (!MiraStore.hatKey(act)) { MiraDienst.stoppen(act); return }
    MiraDienst.starten(act)
    val key = MiraStore.appKey(act)
    val cockpit = MiraCockpit(act)
    cockpit.klick = { id ->
        if (id == "tado") MiraHeizungsScreen(act).zeige() else MiraKachelBlatt.zeigen(act, id, cockpit.kurztextFuer(id), key)
    }
    (act.findViewById<ViewGroup>(R.id.cockpitScroll).getChildAt(0) as LinearLayout).addView(cockpit, 0)
    // Panels und Licht im Takt des Dashboards (30 s) neu holen, solange das Cockpit am Schirm haengt.
    object : Runnable {
        override fun run() {
            Thread {
                // A failed fetch (null) shows an empty panel list rather than keeping old panels.
                val panels = MiraKachelQuelle.holen(key) ?: emptyList()
                val licht = MiraLokalLicht.lesen(act)
                act.runOnUiThread { cockpit.setzen(panels, licht) }
            }.start()
            // The next run is posted before the fetch thread finishes, so the 30 s rhythm does not
            // depend on fetch time.
            cockpit.postDelayed(this, 30_000)
        }
    }.run()
}
