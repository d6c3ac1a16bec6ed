package de.melrivia.kayhermes

/** Quittung ist zu Ende: Wiedergabe-Status nur zurücksetzen, wenn keine neue Ausgabe begonnen
 * hat und kein Satz mehr läuft oder wartet. */
internal class QuittungDauerEnde(
    private val epoche: Long,
    private val service: StationService,
) : () -> Unit {
    override fun invoke() {
        if (epoche != service.outputEpoch) return
        // A running or queued sentence still owns the playing state.
        if (service.satzAktiv || service.satzQueue.isNotEmpty()) return
        StationService.setPlaying(false)
    }
}
