/*
 * Handles reminder broadcasts carrying ACTION_FIRE and ignores any other action. It removes the
 * fired entry from ErinnerungStore by id. It then starts StationService in the foreground with the
 * announce action and the text and audio extras.
 */
package de.melrivia.kayhermes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Termin-Erinnerung zur Sollzeit: entfernt den Eintrag aus dem [ErinnerungStore] und laesst
 * [StationService] den Text (bzw. das Audio) ansagen.
 */
class ErinnerungReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_FIRE) return
        // A missing id reads as 0, and in that case the store is left untouched.
        val id = intent.getIntExtra("id", 0)
        val text = intent.getStringExtra("text") ?: "Erinnerung."
        // A missing text falls back to a default phrase, and a missing audio value becomes an
        // empty string.
        val audio = intent.getStringExtra("audio").orEmpty()
        if (id != 0) ErinnerungStore.entferne(context, id)     // abgefeuert = aus der Liste
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, StationService::class.java)
                    .setAction("de.melrivia.kayhermes.ANNOUNCE")
                    .putExtra("text", text)
                    .putExtra("audio", audio))
        } catch (e: Exception) {
            // The entry has already been removed by this point, so a failed start loses the
            // announcement; only the exception class is logged.
            Log.w("GEMMA", "Erinnerung-Ansage nicht startbar: ${e.javaClass.simpleName}")
        }
    }

    companion object {
        const val ACTION_FIRE = "de.melrivia.kayhermes.ERINNERUNG"
    }
}
