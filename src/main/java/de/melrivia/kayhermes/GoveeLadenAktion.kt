/*
 * Takes the Govee key from a text field, loads the Govee cache on a background thread and shows
 * the result in a status view.
 */
package de.melrivia.kayhermes

import android.widget.EditText
import android.widget.TextView

internal class GoveeLadenAktion(private val goveeFeld: EditText,

                                  private val goveeStatus: TextView,
                                  private val activity: MiraActivity) : () -> Unit {

    override fun invoke() {

        val key = goveeFeld.text.toString().trim()

        // A blank key stops here, before any thread starts.
        if (key.isBlank()) {

            goveeStatus.setText("Govee: erst den API-Key eintragen "

                + "(Govee Home App > Profil > Einstellungen).")

            return

        }

        goveeStatus.setText("Lade Govee-Ger\u00e4te \u2026")

        Thread {

            val msg = try {

                Govee.cacheLaden(activity, key)

                null

            } catch (e: Exception) {

                "Govee nicht erreichbar: ${e.message?.take(60)}"

            }

            // The key is saved only when loading threw no exception.
            if (msg == null) Store.set(activity, "govee_key", key)

            activity.runOnUiThread {

                // The UI update goes back to the UI thread; on success, the activity's own status
                // text replaces any message.
                goveeStatus.setText(msg ?: activity.goveeStatusText())

            }

        }.start()

    }

}
