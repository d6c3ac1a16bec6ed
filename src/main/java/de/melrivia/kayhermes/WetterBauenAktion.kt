/*
 * Builds the weather view from days and current values captured at construction.
 */
package de.melrivia.kayhermes

class WetterBauenAktion(
    private val sheets: KachelSheets,
    private val tage: List<SheetLogik.WetterTag>,
    private val jetztTemp: String,
    private val jetztText: String
) : () -> Unit {

    override fun invoke() {
        // Does nothing once the sheets are closed.
        if (!sheets.offen) return
        sheets.baueWetter(tage, jetztTemp, jetztText)
    }
}
