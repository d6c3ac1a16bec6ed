package de.melrivia.kayhermes

import android.content.Context

/**
 * MIRA-Geraete-Bruecke.
 *
 * Uebernimmt Aktions-Befehle vom Server:
 *   - Geraete-Befehl -> durch die LocalCommands-Warteschlange, das Ergebnis
 *     geht per [sendeJson] zurueck.
 *   - Webseite: nur http(s), Oeffnen via
 *     ACTION_VIEW + FLAG_ACTIVITY_NEW_TASK, im Hintergrund
 *     AktionStarter-Benachrichtigung statt Direktstart.
 *
 * Konstruktor-parametrisiert: der Host reicht [sendeJson], die
 * Vordergrund-Abfrage und den Kontext rein.
 */
internal class MiraGeraeteBruecke(
    private val ctx: Context,
    private val sendeJson: (String) -> Boolean,
    private val vordergrund: () -> Boolean
) {

    /** Geraete-Befehl -> Antwort-Paket. Leerer Befehl -> ok=false (Server bekommt
     *  auch dann eine Antwort). */
    fun geraet(befehl: String, id: String = "") {
        // The trimmed command is what goes back to the server as the echoed command, so
        // surrounding whitespace never reaches the queue or the reply.
        val b = befehl.trim()
        if (b.isEmpty()) {
            sendeJson(MiraProtokoll.geraetErgebnis(
                false, "Leerer Geraete-Befehl.", b, id))
            return
        }
        // Verarbeitung in der LocalCommands-Warteschlange
        // (String=Ergebnis, null=kein Match).
        LocalCommands.enqueue(ctx, b) { ergebnis ->
            val ok = ergebnis != null
            // Only a null result counts as failure; a non-null result, even an empty one, is
            // reported as ok=true. The echo is cut to 60 characters.
            val text = ergebnis ?: "Kein Geraete-Befehl erkannt: ${b.take(60)}"
            sendeJson(MiraProtokoll.geraetErgebnis(
                ok, text, b, id))
        }
    }

    /** Webseite oeffnen: nur http(s); im Vordergrund direkt, sonst per
     *  Benachrichtigung. */
    fun webseite(url: String) {
        val u = url.trim()
        // Any other scheme, including an empty or whitespace-only URL, is dropped without a reply
        // or notification.
        if (!u.startsWith("http://") && !u.startsWith("https://")) return
        val view = android.content.Intent(
            android.content.Intent.ACTION_VIEW, android.net.Uri.parse(u))
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        // The foreground check runs at call time, so the same URL may open directly or via a
        // notification depending on visibility.
        if (vordergrund()) {
            // MIRA ist sichtbar -> direkt starten.
            try { ctx.startActivity(view) } catch (_: Exception) {}
        } else {
            // MIRA im Hintergrund -> Benachrichtigung statt Direktstart.
            AktionStarter.benachrichtige(ctx, view, "MIRA - Webseite", u)
        }
    }
}
