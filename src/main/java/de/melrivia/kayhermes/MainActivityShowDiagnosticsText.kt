package de.melrivia.kayhermes

object MainActivityShowDiagnosticsText : (Diagnostics.Row) -> CharSequence {
    /**
     * Prefixes a bullet to the row's string form.
     */
    override fun invoke(it: Diagnostics.Row): CharSequence = "• $it"
}
