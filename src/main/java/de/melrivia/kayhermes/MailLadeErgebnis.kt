/*
 * Applies a loaded mail list: a non-null list is stored in sheets.mailListe and rendered, while
 * null adds a failure line to fresh content and sets an empty message.
 */
package de.melrivia.kayhermes

/** Ergebnis des Mail-Ladens; null heisst: Server nicht erreichbar. */
private class MailLadeErgebnis(
    private val sheets: KachelSheets,
    private val geladen: SheetLogik.MailListe?,
) : () -> Unit {
    override fun invoke() {
            if (!sheets.offen) return
            geladen?.also {
                sheets.mailListe = it
                sheets.baueMailListe(it)
            } ?: run {
                sheets.neuInhalt().addView(sheets.kit.detail(
                    "Mails konnten nicht geladen werden. Server erreichbar?"))
                sheets.meldung("")
            }
    }
}
