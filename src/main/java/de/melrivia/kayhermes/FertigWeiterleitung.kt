/*
 * Posts the completion callback to the service's main handler for later execution.
 */
package de.melrivia.kayhermes

internal class FertigWeiterleitung(
    private val service: StationService,
    private val fertig: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        service.main.post { fertig() }
    }
}
