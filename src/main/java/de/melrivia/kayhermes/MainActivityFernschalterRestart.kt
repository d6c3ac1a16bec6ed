/*
 * Runs a remote command: when NeustartPlan says it needs a restart, it logs, shows a status line
 * on the UI thread, and stops then restarts the station service.
 */
package de.melrivia.kayhermes

import android.content.Intent
import android.util.Log

class MainActivityFernschalterRestart(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(cmd: String) {
        if (NeustartPlan.benoetigt(cmd)) {
            Log.i("GEMMA", "restart: ausgefuehrt")
            activity.runOnUiThread { activity.statusText.text = "Gemma neu gestartet." }
            val svc = Intent(activity, StationService::class.java)
            activity.stopService(svc)
            activity.startForegroundService(svc)
        }
    }
}
