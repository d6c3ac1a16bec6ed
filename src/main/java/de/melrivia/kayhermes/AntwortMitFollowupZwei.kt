package de.melrivia.kayhermes

/** Ausgabe ist zu Ende: Echo-Schutz lösen und, falls gewünscht, das Folgefenster öffnen. */
internal class AntwortMitFollowupZwei(
    private val epoch: Long,
    private val service: StationService,
    private val keinFollowup: Boolean,
) : () -> Unit {
    override fun invoke() {
        // Same guard as the other variant: a callback from an interrupted output leaves the
        // current state untouched.
        if (epoch != service.outputEpoch) return  // zwischenzeitlich unterbrochen
        StationService.setPlaying(false)
        service.resumeVoskAfterEcho()
        if (!keinFollowup) service.startFollowup(service.folgeFensterMs)
    }
}
