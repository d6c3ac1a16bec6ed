package de.melrivia.kayhermes

internal class DeltaListenerWeiterleitung(
    private val service: StationService,
) : (String) -> Unit {
    /**
     * The callback can arrive on another thread, and the listener is read only when the posted
     * block runs.
     */
    override fun invoke(partial: String) {
        // Teilantwort auf dem Haupt-Thread an den Listener weiterreichen.
        service.main.post { StationService.deltaListener?.invoke(partial) }
    }
}
