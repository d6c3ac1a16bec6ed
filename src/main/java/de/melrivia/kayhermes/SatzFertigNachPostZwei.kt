package de.melrivia.kayhermes

/** Meldet das Ende eines Satzes auf dem Haupt-Thread an den Service. */
internal class SatzFertigNachPostZwei(
    private val service: StationService,
    private val generation: Int,
) : () -> Unit {
    override fun invoke() {
        // Same as SatzFertigNachPost: the end is reported on the main thread together with its
        // generation.
        service.main.post { service.satzFertig(generation) }
    }
}
