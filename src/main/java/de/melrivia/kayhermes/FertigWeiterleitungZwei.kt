package de.melrivia.kayhermes

internal class FertigWeiterleitungZwei(
    private val service: StationService,
    private val fertig: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Identical to FertigWeiterleitung; fertig always runs via the main handler.
        service.main.post { fertig() }
    }
}
