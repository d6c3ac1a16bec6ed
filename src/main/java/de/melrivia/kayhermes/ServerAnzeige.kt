/*
 * Shows the server values via baueServer; a null detail adds a failure notice to fresh content
 * instead, and nothing happens once the sheet is closed.
 */
package de.melrivia.kayhermes

/** Ergebnis der Serverabfrage; detail null = nicht erreichbar. */
private class ServerAnzeige(
    private val sheets: KachelSheets,
    private val detail: SheetLogik.ServerDetail?,
) : () -> Unit {
    override fun invoke() {
            if (!sheets.offen) return
            if (detail == null) sheets.neuInhalt().addView(sheets.kit.detail(
                "Serverwerte konnten nicht geladen werden."))
            else sheets.baueServer(detail)
    }
}
