/*
 * Callback with no arguments that starts the activity's Hue connection and reports progress in the
 * status view.
 */
package de.melrivia.kayhermes

import android.widget.EditText
import android.widget.TextView

internal class HueVerbindenAktion(private val hueIpFeld: EditText,

                                         private val activity: MiraActivity,

                                         private val hueStatus: TextView) : () -> Unit {

    override fun invoke() {

        // A blank entry becomes null, so no manual IP is passed.
        val manuelleIp = hueIpFeld.text.toString().trim().ifBlank { null }

        activity.hueVerbinden(hueStatus, manuelleIp)

    }

}
