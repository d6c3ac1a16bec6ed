/*
 * Turns a mail into reply text, closes the sheets, then hands that text to befehlText.
 */
package de.melrivia.kayhermes

class GemmaAntwortAktion(
    private val m: SheetLogik.MailKurz,
    private val sheets: KachelSheets
) : () -> Unit {

    override fun invoke() {
        val text = SheetLogik.gemmaAntwortText(m)
        sheets.schliessen()
        sheets.befehlText.invoke(text)
    }
}
