package de.melrivia.kayhermes

/** Reiht eine Audio-URL auf dem Haupt-Thread in die Satzschlange ein. */
internal class UrlEinreihung(private val service: StationService) : (String) -> Unit {
    override fun invoke(url: String) {
        // Posting keeps the sentence queue changes on the main thread only.
        service.main.post { service.satzEinreihen(url) }
    }
}
