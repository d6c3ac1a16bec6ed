/*
 * Shows the loaded tado zones, or for an empty list clears the given view and adds a no-answer
 * notice.
 */
package de.melrivia.kayhermes

import android.widget.LinearLayout

/** Ergebnis des tado-Ladens; leere Liste heisst: keine Antwort. */
private class TadoLadeErgebnis(
    private val sheets: KachelSheets,
    private val zonen: List<Tado.Zone>,
    private val liste: LinearLayout,
) : () -> Unit {
    override fun invoke() {
            if (!sheets.offen) return
            // Empty counts as no answer, so a home with zero zones also shows the notice and the
            // hint to check the server and token.
            if (zonen.isEmpty()) {
                liste.removeAllViews()
                liste.addView(sheets.kit.detail("tado antwortet gerade nicht."))
                sheets.meldung("Server erreichbar? Token in den Einstellungen prüfen.")
            } else sheets.fuelleTado(zonen)
    }
}
