/*
 * Formats a diagnostics row as a bullet line using its string form.
 */
package de.melrivia.kayhermes

object MainActivityDiagnoseZeile : (Diagnostics.Row) -> CharSequence {
    override fun invoke(it: Diagnostics.Row): CharSequence = "• $it"
}
