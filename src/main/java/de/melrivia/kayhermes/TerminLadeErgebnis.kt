/*
 * Builds the appointment list from termine, or adds a load-failure notice when fehler is set;
 * nothing happens once the sheet is closed.
 */
package de.melrivia.kayhermes

private class TerminLadeErgebnis(
    private val sheets: KachelSheets,
    private val fehler: Boolean,
    private val termine: List<SheetLogik.TerminEintrag>
) : () -> Unit {
    override fun invoke() {
        if (!sheets.offen) return
        if (fehler) sheets.neuInhalt().addView(sheets.kit.detail(
            "Termine konnten nicht geladen werden. Server erreichbar?"))
        else sheets.baueTerminListe(termine)
    }
}
