/*
 * Stateless adapter that forwards each sentence log line to StationService.satzLogZeile.
 */
package de.melrivia.kayhermes

internal object SatzLogSchreiber : (String) -> Unit {
    override fun invoke(zeile: String) = StationService.satzLogZeile(zeile)
}
