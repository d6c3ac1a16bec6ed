/*
 * Blocks the calling thread for the whole series, sleeping ResultPoll.INTERVAL_MS between
 * attempts. Each attempt reads the server URL, token and device id from Store anew.
 * ResultPoll.entscheide turns the attempt count, done flag and speech into a decision. The
 * service's wartetAufErgebnis flag is cleared on both exits that answer. It is also checked after
 * each unfinished attempt, so other code can cancel the series by clearing it.
 */
package de.melrivia.kayhermes

import android.util.Log

/** Fragt das Ergebnis eines Queue-Auftrags ab, bis es vorliegt, [ResultPoll] aufgibt oder
 * das Warten abgebrochen wird, und spielt es dann als Antwort ab.
 */
internal class QueueErgebnisPoll(
    private val id: String,
    private val service: StationService,
    private val cmd: String,
) : () -> Unit {
    override fun invoke() {
            val t0 = System.currentTimeMillis()
            Log.i("GEMMA", "queueErgebnis: Poll-Serie startet (id=$id, max 45 x 4s)")
            var versuch = 0
            while (true) {
                // A failed request counts like an unfinished result, and the attempt still goes to
                // ResultPoll for a decision.
                val qr = try {
                    ApiClient.queueResult(
                        Store.get(service, "server_url", "https://station.example/alexa/api.php"),
                        Store.get(service, "token"),
                        id,
                        Store.geraetId(service),
                    )
                } catch (e: Exception) {
                    Log.d("GEMMA", "queueErgebnis Versuch $versuch: Abruf fehlgeschlagen (${e.message})"); null
                }
                val fertig = qr != null && qr.fertig
                val speech = qr?.speech.orEmpty()
                when (ResultPoll.entscheide(versuch, fertig, speech)) {
                    ResultPoll.Entscheidung.ERGEBNIS -> {
                        Log.i("GEMMA", "queueErgebnis: Ergebnis nach ${System.currentTimeMillis() - t0} ms, " +
                            "Versuch $versuch (id=$id, ${speech.length} Zeichen)")
                        service.wartetAufErgebnis = false
                        // When ResultPoll.ergebnisPlayback reports echt as false, the answer is
                        // played without opening the follow-up window.
                        val (echt, antwortText, audioUrl) = ResultPoll.ergebnisPlayback(speech, qr?.audioUrl)
                        service.answer(cmd, antwortText, audioUrl, keinFollowup = !echt)
                        return
                    }
                    ResultPoll.Entscheidung.AUFGEBEN -> {
                        Log.w("GEMMA", "queueErgebnis: nichts gekommen nach ${System.currentTimeMillis() - t0} ms (id=$id)")
                        service.wartetAufErgebnis = false
                        service.answer(cmd, "Das hat nicht geklappt, probier es gleich nochmal.", null)
                        return
                    }
                    ResultPoll.Entscheidung.WEITER -> {
                        // The counter is raised before the cancel check, so the log shows how many
                        // attempts were made.
                        versuch++
                        if (!service.wartetAufErgebnis || !StationService.isRunning()) {
                            Log.i("GEMMA", "queueErgebnis: abgebrochen nach Versuch $versuch (id=$id)"); return
                        }
                        // An interruption during the sleep ends the series silently and leaves
                        // wartetAufErgebnis unchanged.
                        try { Thread.sleep(ResultPoll.INTERVAL_MS) } catch (e: InterruptedException) { return }
                    }
                }
            }
    }
}
