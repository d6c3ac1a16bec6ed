package de.melrivia.kayhermes

/** Lokale Sprachausgabe ist zu Ende: Echo-Schutz lösen, sofern keine neue Ausgabe begonnen hat. */
internal class LokalFertig(
    private val epoch: Long,
    private val service: StationService,
) : () -> Unit {
    override fun invoke() {
        // An older epoch means a newer output is active, so its echo protection stays on.
        if (epoch != service.outputEpoch) return
        StationService.setPlaying(false)
        service.resumeVoskAfterEcho()
    }
}
