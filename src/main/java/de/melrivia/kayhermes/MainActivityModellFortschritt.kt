/*
 * Shows model-load progress in the status line and mirrors any percentage on the button.
 */
package de.melrivia.kayhermes

import android.widget.Button

class MainActivityModellFortschritt(private val activity: MainActivity, private val btn: Button) :
    (String) -> Unit {
    override fun invoke(progress: String) {
        activity.runOnUiThread {
            activity.statusText.text = progress
            // For example, "12 %" gives "12"; text without digits before " %" leaves the button
            // unchanged.
            val pct = Regex("(\\d+) %").find(progress)?.groupValues?.get(1)
            if (pct != null) btn.text = "Modell laden ... $pct %"
        }
    }
}
