package de.melrivia.kayhermes

/** Ausgabe ist zu Ende: Echo-Schutz lösen, sofern inzwischen keine neue Ausgabe begonnen hat. */
internal class EchoEnde(
    private val epoch: Long,
    private val service: StationService,
) : () -> Unit {
    override fun invoke() {
        // Without this check, a late end signal would release echo protection while a newer output
        // is still playing.
        if (epoch != service.outputEpoch) return
        StationService.setPlaying(false)
        service.resumeVoskAfterEcho()
    }
}
