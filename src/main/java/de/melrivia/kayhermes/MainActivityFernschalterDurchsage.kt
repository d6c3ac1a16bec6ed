/*
 * Handles a remote announcement: a new ID is remembered, logged with its first 60 characters,
 * played by the foreground service with a gong, then acknowledged to the server.
 */
package de.melrivia.kayhermes

import android.content.Intent

/** Durchsage über den StationService ansagen, mit Gong. Eine ID spielt nur einmal. */
class MainActivityFernschalterDurchsage(
    private val activity: MainActivity, private val server: String, private val token: String,
) : (String, String) -> Unit {
    override fun invoke(id: String, text: String) {
        if (id != Store.get(activity, "durchsage_last")) {
            // The ID is stored before playback starts, so a repeated delivery of the same ID is
            // skipped.
            Store.set(activity, "durchsage_last", id)
            StationService.erkLogZeile("durchsage: ${text.take(60)}")
            activity.startForegroundService(Intent(activity, StationService::class.java)
                .setAction("de.melrivia.kayhermes.ANNOUNCE")
                .putExtra("text", text)
                .putExtra("audio", "")
                .putExtra("gong", true))
            Thread { ApiClient.durchsageOk(server, token, id) }.start()
        }
    }
}
