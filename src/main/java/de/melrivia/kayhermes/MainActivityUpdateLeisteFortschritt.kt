/*
 * Download progress callback: on the UI thread, writes the percentage into the button and into the
 * update text with the version name.
 */
package de.melrivia.kayhermes

import android.widget.Button
import android.widget.TextView

class MainActivityUpdateLeisteFortschritt(private val activity: MainActivity, private val btn: Button, private val txt: TextView, private val info: Updater.Info) : (Int) -> Unit {
    override fun invoke(prozent: Int) {
        activity.runOnUiThread {
            btn.text = "Lade ... $prozent %"
            txt.text = "Update ${info.versionName}: Lade ... $prozent %"
        }
    }
}
