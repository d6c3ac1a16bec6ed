/*
 * Refreshes the remote playback display with the fetched Spotify state while the sheet is open.
 */
package de.melrivia.kayhermes

/** Ergebnis eines Musik-Takts: Fernanzeige auffrischen. */
private class MusikTaktErgebnis(
    private val sheets: KachelSheets,
    private val f: ApiClient.SpotifyNow,
) : () -> Unit {
    override fun invoke() { if (sheets.offen) sheets.fuelleFern(f) }
}
