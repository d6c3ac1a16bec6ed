package de.melrivia.kayhermes

/** Ergebnis des Loeschens; bei Erfolg wird neu geladen. */
private class LoeschErgebnis(
    private val sheets: KachelSheets,
    private val ok: Boolean
) : () -> Unit {
    override fun invoke() {
        // Once the sheet is closed, neither the message nor the reload happens.
        if (!sheets.offen) return
        sheets.meldung(if (ok) "Gelöscht." else "Löschen ging nicht. Server erreichbar?")
        // Reloads after 600 ms instead of at once; nothing is reloaded on failure.
        if (ok) sheets.main.postDelayed({ sheets.ladeTermine() }, 600)
    }
}
