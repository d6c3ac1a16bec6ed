/*
 * Sets the tado hint after a temperature change, giving the zone and degrees formatted by
 * Tado.gradText on success or the reason from json, then reloads tado.
 */
package de.melrivia.kayhermes

import org.json.JSONObject

private class TadoStellErgebnis(
    private val sheets: KachelSheets,
    private val ok: Boolean,
    private val zone: Tado.Zone,
    private val grad: Double,
    private val json: JSONObject,
) : () -> Unit {
    override fun invoke() {
            if (!sheets.offen) return
            sheets.tadoHinweis = if (ok) "${zone.name} auf ${Tado.gradText(grad)} gestellt."
            else "tado hat das nicht genommen: ${sheets.tadoGrund(json)}"
            sheets.ladeTado()
    }
}
