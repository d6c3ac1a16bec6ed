package de.melrivia.kayhermes

// Sammel-Stelle für den Diagnose-Bericht.
object MiraDiagnose {
    @Volatile var dienstAn = false        // FGS laeuft (startForeground beim Service-Start)
    @Volatile var audioRecordInit = false // AudioRecord ohne Init-Abbruch
    @Volatile var mikroLaeuft = false     // Mikro-Thread liest
    @Volatile var wsVerbunden = false     // Mira WebSocket offen
    @Volatile var pcmGesendet = 0L        // PCM-Frames an Mira gesendet
    @Volatile var startOkErhalten = false // Server hat die Sitzung angenommen
    @Volatile var startGesendet = false   // start-Befehl gesendet
    @Volatile var updateCheckOk: Boolean? = null  // letzter Update-Check: erreichbar? (null = nie gelaufen)
    @Volatile var updateCheckZeit = 0L            // Zeitpunkt (System.currentTimeMillis) des letzten Checks

    /**
     * Resets only the per-session flags. dienstAn and the update-check fields stay as they are,
     * because they describe the service and the last update check, not the current audio session.
     */
    fun zuruecksetzen() {
        audioRecordInit = false
        mikroLaeuft = false
        wsVerbunden = false
        startOkErhalten = false
        startGesendet = false
        pcmGesendet = 0
    }
}
