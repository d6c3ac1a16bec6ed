/*
 * String callback that moves each message onto the UI thread and shows it in the Hue status view.
 */
package de.melrivia.kayhermes

import android.widget.TextView

internal class HueMeldung(private val activity: MiraActivity,

                                   private val hueStatus: TextView) : (String) -> Unit {

    override fun invoke(msg: String) {

        activity.runOnUiThread {

            hueStatus.setText(msg)

        }

    }

}
