package de.melrivia.kayhermes

/** Ausgabe ist zu Ende: Echo-Schutz lösen und, falls gewünscht, das Folgefenster öffnen. */
internal class AntwortMitFollowup(
    private val epoch: Long,
    private val service: StationService,
    private val keinFollowup: Boolean,
) : () -> Unit {
    override fun invoke() {
        // The epoch changes when a new output starts; a stale callback must not end the newer
        // playback or open a follow-up.
        if (epoch != service.outputEpoch) return  // zwischenzeitlich unterbrochen
        StationService.setPlaying(false)
        service.resumeVoskAfterEcho()
        if (!keinFollowup) service.startFollowup(service.folgeFensterMs)
    }
}
