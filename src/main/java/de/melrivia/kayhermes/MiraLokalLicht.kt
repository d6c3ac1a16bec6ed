/*
 * Builds the light tile from values in a private SharedPreferences file, with no network call.
 */
package de.melrivia.kayhermes

import android.content.Context

object MiraLokalLicht {
    /** Licht-Kachel aus den lokal gespeicherten Werten; null, wenn keine
     *  Govee-Anzahl vorliegt. */
    fun lesen(ctx: Context): MiraPanel? {
        return try {
            val prefs = ctx.getSharedPreferences("mira_lokal_licht", Context.MODE_PRIVATE)
            val govee = prefs.getString("govee_anzahl", null) ?: return null
            // A missing or blank count means no tile is shown.
            if (govee.isBlank()) return null
            val hue = prefs.getString("hue_text", "in der App verbinden")
            // The big field shows the count, and the status is always set to "gruen".
            MiraPanel(
                id = "licht",
                lines = "Govee: $govee Lampen bereit\nHue: $hue",
                big = govee,
                status = "gruen"
            )
        } catch (e: Exception) {
            null
        }
    }
}
