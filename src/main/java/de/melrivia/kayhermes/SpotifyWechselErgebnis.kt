/*
 * Turns the result of moving Spotify playback to device g into a status-line text.
 */
package de.melrivia.kayhermes

private class SpotifyWechselErgebnis(
    private val sheets: KachelSheets,
    private val erg: ApiClient.SpotifyAktion,
    private val g: SheetLogik.SpotifyGeraetZeile,
) : () -> Unit {
    override fun invoke() {
        if (!sheets.offen) return
        sheets.status?.text = when {
            // A blank device name in the reply falls back to g.name, and ok without playback still
            // counts as taken over.
            erg.ok && erg.isPlaying ->
                "Läuft jetzt auf ${erg.geraet.ifEmpty { g.name }}."
            erg.ok ->
                "Auf ${erg.geraet.ifEmpty { g.name }} übernommen, " +
                "aber Spotify spielt noch nichts."
            // Failures are matched on the exact fehler text, and an unknown text falls to the
            // generic message with the HTTP code.
            erg.fehler == "netz" -> "Server nicht erreichbar."
            erg.fehler == "nicht verbunden" ->
                "Spotify ist nicht verbunden (einmal Spotify-Anmeldung öffnen)."
            erg.fehler == "spotify nicht erreichbar" ->
                "Spotify ist gerade nicht erreichbar."
            erg.fehler == "geraet nicht gefunden" ->
                "${g.name} ist gerade nicht aktiv."
            else -> "Spotify hat das gerade nicht gemacht (Fehler ${erg.http})."
        }
    }
}
