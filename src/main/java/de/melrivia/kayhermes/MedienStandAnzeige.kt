package de.melrivia.kayhermes

/** Zeigt den geladenen Medienstand, solange das Sheet offen ist. */
private class MedienStandAnzeige(
    private val sheets: KachelSheets,
    private val m: Music.MedienStand,
) : () -> Unit {
    /**
     * Results for a closed sheet are dropped.
     */
    override fun invoke() { if (sheets.offen) sheets.fuelleMusik(m) }
}
