package de.melrivia.kayhermes

/**
 * Reine Ablauf-Entscheidungen der Google-STT-Uebernahme.
 * Haengt NICHT an Android.
 *
 * Grundregel: Vosk haelt waehrend Wake-Word-Erkennung UND
 * Befehlsaufnahme das Mikrofon. Google darf das Mikrofon nur
 * uebernehmen, wenn Vosk es vorher freigegeben hat. Nach einem
 * Google-Haenger gibt es kurze Rueckfragen, nach zu vielen
 * Google-Fehlern in Folge nur noch Vosk.
 */
object SttHandoff {

    /** Nach so vielen Google-Fehlern in Folge wird nicht erneut nach Google gefragt. */
    const val GOOGLE_FEHLER_LIMIT = 2

    /** Was die Sprachschleife gemaess Handoff-Plan tun soll. */
    enum class Schritt { VOSK_FREIGEBEN, GOOGLE_STARTEN, VOSK_RETRY, VOSK_UEBERNAHME_DAUERHAFT, BEFEHL_VERARBEITEN }

    /**
     * Handoff-Plan nach einer Freigabe. Ohne verfuegbaren Google-
     * Dienst wird Google gar nicht erst angestossen.
     */
    fun handoffPlan(googleVerfuegbar: Boolean): List<Schritt> =
        if (googleVerfuegbar) listOf(Schritt.VOSK_FREIGEBEN, Schritt.GOOGLE_STARTEN)
        else listOf(Schritt.VOSK_FREIGEBEN)

    /**
     * Entscheidung nach einem abgeschlossenen Google-Befehl.
     * @param googleFehlerInFolge Fehler der letzten aufeinanderfolgenden Google-Befehle
     * @param hatErgebnis Google lieferte verwertbaren Text
     * @param hatFehler Google meldete einen Fehler
     * @param hatTimeout Google hat nicht rechtzeitig zurueckgemeldet
     */
    fun nachGoogle(googleFehlerInFolge: Int, hatErgebnis: Boolean, hatFehler: Boolean, hatTimeout: Boolean): Schritt =
        when {
            // A result only counts if neither an error nor a timeout is flagged. A successful
            // result is processed even when the error counter has already reached the limit.
            hatErgebnis && !hatFehler && !hatTimeout -> Schritt.BEFEHL_VERARBEITEN
            // Nach GOOGLE_FEHLER_LIMIT Fehlern in Folge nur noch Vosk
            googleFehlerInFolge >= GOOGLE_FEHLER_LIMIT -> Schritt.VOSK_UEBERNAHME_DAUERHAFT
            // Leeres/verworfenes Ergebnis: Rueckfrage
            !hatFehler && !hatTimeout -> Schritt.VOSK_RETRY
            // Timeout oder Fehler: ebenfalls Rueckfrage
            else -> Schritt.VOSK_RETRY
        }

    /**
     * Kurze Rueckfrage nach einem Google-Haenger/leerem Ergebnis.
     * @param grund z. B. "leer verworfen", "Timeout", "Fehler 5"
     */
    fun rueckfrageText(grund: String): String = when {
        // Order matters: "leer" is tested before "Timeout", and any other reason such as "Fehler
        // 5" gets the generic text. Matching ignores case.
        grund.contains("leer", ignoreCase = true) -> "Ich hab dich nicht gehört - nochmal sprechen, bitte."
        grund.contains("Timeout", ignoreCase = true) -> "Da kam nichts an - nochmal sprechen, bitte."
        else -> "Die Erkennung hatte einen Hänger - nochmal sprechen, bitte."
    }

    /**
     * Darf Vosk einen weiteren Start versuchen? Maximal drei Vosk-Starts.
     */
    fun voskStartRetry(versuch: Int): Boolean = versuch in 1..3
}
