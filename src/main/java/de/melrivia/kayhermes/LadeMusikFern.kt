package de.melrivia.kayhermes

/** Holt den Fern-Stand und zeigt ihn, solange das Sheet offen ist. */
private class LadeMusikFern(
    private val sheets: KachelSheets,
) : () -> Unit {
    /**
     * The remote state is read here, so this must not run on the main thread.
     */
    override fun invoke() { if (sheets.offen) sheets.fuelleFern(Music.jetztFern(sheets.act)) }
}
