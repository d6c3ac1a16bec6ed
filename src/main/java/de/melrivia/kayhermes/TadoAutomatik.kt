/*
 * Sets the tado hint after returning a zone to its schedule, naming the zone on success or giving
 * the reason from json otherwise, then reloads tado.
 */
package de.melrivia.kayhermes

import org.json.JSONObject

private class TadoAutomatik(
    private val sheets: KachelSheets,
    private val ok: Boolean,
    private val zone: Tado.Zone,
    private val json: JSONObject,
) : () -> Unit {
    override fun invoke() {
            if (!sheets.offen) return
            sheets.tadoHinweis = if (ok) "${zone.name} läuft wieder nach Zeitplan."
            else "tado hat das nicht genommen: ${sheets.tadoGrund(json)}"
            sheets.ladeTado()
    }
}
