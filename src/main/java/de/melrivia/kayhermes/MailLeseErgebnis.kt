/*
 * Shows the full text of one mail, unless the sheet has closed.
 */
package de.melrivia.kayhermes

private class MailLeseErgebnis(
    private val sheets: KachelSheets,
    private val voll: SheetLogik.MailKurz
) : () -> Unit {
    override fun invoke() { if (sheets.offen) sheets.zeigeMailText(voll) }
}
