package de.melrivia.kayhermes

/** Meldet das Ende eines Satzes auf dem Haupt-Thread an den Service. */
internal class SatzFertigNachPost(
    private val service: StationService,
    private val generation: Int,
) : () -> Unit {
    override fun invoke() {
        // The generation lets satzFertig ignore end signals from an older sentence series.
        service.main.post { service.satzFertig(generation) }
    }
}
