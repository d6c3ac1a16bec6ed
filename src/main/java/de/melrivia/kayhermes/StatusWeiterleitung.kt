/*
 * Forwards status text unchanged to the service's status method, on the calling thread.
 */
package de.melrivia.kayhermes

internal class StatusWeiterleitung(
    private val service: StationService,
) : (String) -> Unit {
    override fun invoke(text: String) = service.status(text)
}
