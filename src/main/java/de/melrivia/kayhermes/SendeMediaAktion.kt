/*
 * Sends "previous" only when cmd is exactly "vorheriges", and "next" for any other value, then
 * shows the reply in the status line.
 */
package de.melrivia.kayhermes

/** Vor/zurueck; danach wird die Musik nach 1,5 s neu geladen. */
class SendeMediaAktion(
    private val cmd: String,
    private val sheets: KachelSheets,
) : () -> Unit {
    override fun invoke() {
        val antwort = if (cmd == "vorheriges") Music.vorheriges(sheets.act)
                      else Music.naechstes(sheets.act)
        sheets.amMain { if (sheets.offen) sheets.status?.text = antwort }
        // Scheduled even after the sheet closes; the open check runs when the delay fires, so a
        // closed sheet skips the reload.
        sheets.main.postDelayed({ if (sheets.offen) sheets.ladeMusik() }, 1500)
    }
}
