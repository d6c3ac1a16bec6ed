/*
 * Shows a Hue connection message in the status view, posted to the UI thread.
 */
package de.melrivia.kayhermes

import android.widget.TextView

class MainActivityHueVerbunden(private val activity: MainActivity, private val hueStatus: TextView) : (String) -> Unit {
    override fun invoke(msg: String) { activity.runOnUiThread { hueStatus.text = msg } }
}
