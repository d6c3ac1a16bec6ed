/*
 * Fills the speaker view with the Spotify status and device rows, only while the sheet is open.
 */
package de.melrivia.kayhermes

private class LautsprecherAnzeige(
    private val sheets: KachelSheets,
    private val st: ApiClient.SpotifyStatus,
    private val zeilen: List<SheetLogik.SpotifyGeraetZeile>,
) : () -> Unit {
    override fun invoke() { if (sheets.offen) sheets.fuelleLautsprecher(st, zeilen) }
}
