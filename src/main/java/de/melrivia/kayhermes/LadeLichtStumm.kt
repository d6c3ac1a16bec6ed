/*
 * Refreshes the light cards. It reads Hue lights (none when ip or user is empty) and Govee states,
 * turns both into targets, then in the amMain block fills each matching card and updates the
 * counters while the sheet is open.
 */
package de.melrivia.kayhermes

/** Hintergrund-Auffrischung der Lichtzeile im offenen Sheet. */
private class LadeLichtStumm(
    private val sheets: KachelSheets,
    private val ip: String, private val user: String,
) : () -> Unit {
    override fun invoke() {
        val h = if (ip.isEmpty() || user.isEmpty()) emptyList() else sheets.hueHolen(ip, user)
        val goveeZust = Govee.zustaendeLesen(sheets.act)
        val hueZiele = SheetLogik.hueZiele(h)
        val goveeZiele = SheetLogik.goveeZiele(sheets.goveeGeraete(), goveeZust)
        sheets.amMain {
            if (!sheets.offen) return@amMain
            for (z in hueZiele + goveeZiele) {
                val k = sheets.lichtKarten[z.schluessel] ?: continue
                sheets.lichtKarteFuellen(k, z)
            }
            sheets.lichtZaehlerAktualisieren(hueZiele, goveeZiele)
        }
    }
}
