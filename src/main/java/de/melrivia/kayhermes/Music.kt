/*
 * Turns a recognised music command into a spoken German reply. It tries the server's Spotify
 * Connect operations first and falls back to local Android control. ausfuehren dispatches by
 * command kind, and connectRuf builds each server call from the stored server_url, the stored
 * token and the device id. Pure helpers such as connectAntwort, volumeAntwort and
 * geraeteListeSpruch turn a server result into a sentence. Local fallbacks reach the player
 * through controller, which reads active media sessions via the notification listener, or they
 * start Spotify through intents, a deep link, a MediaBrowser connection or a notification. Server
 * error codes such as "netz" and "nicht verbunden" are matched as literal strings, and they decide
 * whether a local fallback runs.
 */
package de.melrivia.kayhermes

import android.app.SearchManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.media.AudioManager
import android.media.MediaMetadata
import android.media.browse.MediaBrowser
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import androidx.core.app.NotificationManagerCompat
import de.melrivia.kayhermes.MusikLogik.Fokus
import de.melrivia.kayhermes.MusikLogik.MusikBefehl
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Musik-Ausfuehrung ueber Spotify. Gemma steuert Spotify zuerst ueber den
 * Server (Spotify Connect). Faellt der Server aus oder ist nichts verbunden,
 * geht es lokal ueber den Spotify-MediaSession-Controller bzw.
 * MEDIA_PLAY_FROM_SEARCH. Ohne Benachrichtigungszugriff geht lokal nur noch
 * Weiter/Oeffnen, der Rest erklaert das freundlich.
 */
object Music {

    /**
     * The package name is used both to aim intents at Spotify and to pick Spotify's media session
     * out of all active sessions.
     */
    const val SPOTIFY = "com.spotify.music"

    /**
     * mediaCommand and wasLaeuft return this whenever this app is not among the enabled
     * notification listeners, because active sessions cannot be read without that access.
     */
    private const val ZUGRIFF_FEHLT = "Dafür brauche ich den Benachrichtigungszugriff. " +
        "In den Einstellungen auf Benachrichtigungszugriff erlauben tippen."

    /** Merker aus [volumeAntwort]: die Lautstaerke wird lokal auf dem Tablet
     *  geaendert (Server nicht erreichbar oder Spotify nicht verbunden). */
    const val LOKAL_FALLBACK = "@lokal@"

    /** Connect-Fehler "nicht verbunden" - der Nutzer muss Spotify erst anmelden. */
    const val NICHT_VERBUNDEN =
        "Spotify ist noch nicht verbunden. Öffne einmal die Spotify-Anmeldung am Tablet."

    /** Fuehrt einen erkannten Musikbefehl aus und gibt den gesprochenen Satz zurueck. */
    fun ausfuehren(ctx: Context, b: MusikBefehl): String = when (b.art) {
        MusikLogik.Art.SPIELEN -> spielen(ctx, b)
        MusikLogik.Art.OEFFNEN -> open(ctx)
        MusikLogik.Art.PAUSE -> pause(ctx)
        MusikLogik.Art.WEITER -> weiter(ctx)
        MusikLogik.Art.NAECHSTES -> naechstes(ctx)
        MusikLogik.Art.VORHERIGES -> vorheriges(ctx)
        MusikLogik.Art.WAS_LAEUFT -> wasLaeuft(ctx)
        // LAUTER and LEISER pass only a direction (+1 or -1) and no percent, so the local path
        // steps the volume instead of setting it.
        MusikLogik.Art.LAUTER -> lautstaerke(ctx, 1, geraet = b.geraetName)
        MusikLogik.Art.LEISER -> lautstaerke(ctx, -1, geraet = b.geraetName)
        // A missing percent becomes 50, so a bare volume command without a number sets half
        // volume.
        MusikLogik.Art.LAUTSTAERKE -> lautstaerke(ctx, prozent = b.prozent ?: 50, geraet = b.geraetName)
        MusikLogik.Art.WECHSEL -> wechsel(ctx, b)
    }

    /** Hinweis mit den verfuegbaren Spotify-Geraeten. Reine Funktion (testbar). */
    internal fun geraeteListeSpruch(wunsch: String, geraete: List<String>): String {
        // An empty device list gives this fixed sentence whatever the wish was.
        if (geraete.isEmpty()) {
            return "Gerade ist kein Spotify-Gerät aktiv."
        }
        val w = wunsch.trim()
        // The wish is trimmed first, so a blank wish asks which device to use, while a named wish
        // reports that device as not found.
        val kopf = if (w.isEmpty()) {
            "Welches Gerät soll ich nehmen? Verfügbare Geräte: "
        } else {
            "$w habe ich nicht gefunden. Verfügbare Geräte: "
        }
        // Example: wunsch " Küche " with devices [Wohnzimmer, Büro] gives "Küche habe ich nicht
        // gefunden. Verfügbare Geräte: Wohnzimmer, Büro."
        return kopf + geraete.joinToString(", ") + "."
    }

    /** Satz zur Antwort des Servers (Spotify Connect). Reine Funktion (testbar). */
    internal fun connectAntwort(erg: ApiClient.SpotifyAktion, wunsch: String?): String {
        if (erg.ok) {
            // A blank artist leaves only the title, so the sentence reads "Ich spiele X auf Y."
            // without "von".
            val was = if (erg.kuenstler.isBlank()) erg.titel else "${erg.titel} von ${erg.kuenstler}"
            // "Ich spiele" nur, wenn Spotify wirklich laeuft; sonst "gestartet".
            return if (erg.isPlaying) "Ich spiele $was auf ${erg.geraet}."
            else "Ich habe $was auf ${erg.geraet} gestartet, aber Spotify spielt noch nicht. Musst du einmal antippen."
        }
        // Error codes are compared literally. Any other code, including "netz", falls to the
        // generic sentence with the HTTP status. transfer and spielen both return before calling
        // this when the code is "netz".
        return when (erg.fehler) {
            "nichts gefunden" -> "Ich habe dafür nichts gefunden."
            "geraet nicht gefunden" -> geraeteListeSpruch(wunsch ?: "", erg.geraete)
            "spotify nicht erreichbar" -> "Spotify ist gerade nicht erreichbar."
            "nicht verbunden" -> NICHT_VERBUNDEN
            else -> "Spotify hat das gerade nicht gemacht (Fehler ${erg.http})."
        }
    }

    /** Ein Aufruf am Server (Spotify Connect) mit Token und Geraete-ID. */
    private fun connectRuf(
        ctx: Context,
        op: String,
        b: MusikBefehl? = null,
    ): ApiClient.SpotifyAktion {
        // The server URL comes from Store with a built-in default, while the token has no default
        // and is passed exactly as stored.
        val base = Store.get(ctx, "server_url", "https://server.example/alexa/api.php")
        val token = Store.get(ctx, "token")
        // Without a command, the search and device name are empty and both the playlist flag and
        // gemischt are false. This is the form that pause, resume, next and previous send.
        return ApiClient.spotifyAktion(
            base, token, op,
            b?.suche.orEmpty(),
            b?.geraetName.orEmpty(),
            b?.fokus == Fokus.PLAYLIST,
            phone = ApiClient.geraetId(ctx),
            gemischt = b?.gemischt == true
        )
    }

    /** Spielt den Wunsch auf dem genannten Spotify-Geraet. Rueckgabe: der Satz,
     *  oder null, wenn der Server nicht erreichbar ist. */
    private fun transfer(ctx: Context, b: MusikBefehl): String? {
        val erg = connectRuf(ctx, "spotify_spiel", b)
        // "netz" means the server was not reached. Returning null lets spielen go on with its
        // local paths instead of speaking an error.
        if (erg.fehler == "netz") {
            StationService.erkLogZeile("spotify: connect netzfehler, Fallback Deep-Link")
            return null
        }
        // These branches only write to the log. The sentence is built afterwards by connectAntwort
        // for every non-network outcome.
        if (erg.ok)
            StationService.erkLogZeile(
                "spotify: transfer ${erg.geraet} (spielt=${if (erg.isPlaying) "ja" else "nein"})"
            )
        else if (erg.fehler == "nicht verbunden") {
            StationService.erkLogZeile("spotify: kein user-token")
        } else if (erg.fehler == "geraet nicht gefunden") {
            StationService.erkLogZeile("spotify: geraet nicht gefunden (${b.geraetName})")
        }
        // If the server started playback but Spotify reports it is not playing, a tappable
        // notification carrying the search intent is posted as well.
        if (erg.ok && !erg.isPlaying) startHinweis(ctx, b)
        // The named device is passed on, so "geraet nicht gefunden" produces the list of available
        // devices for that name.
        return connectAntwort(erg, b.geraetName)
    }

    /** Benachrichtigung mit dem Spotify-Suchintent, wenn Spotify nach dem Start
     *  noch nicht spielt. */
    private fun startHinweis(ctx: Context, b: MusikBefehl) {
        StationService.erkLogZeile("spotify: spielt nicht, Hinweis als Benachrichtigung")
        try {
            // The Ergebnis of AktionStarter.starte is ignored here. The hint is extra help
            // alongside the server sentence, not the reply itself.
            AktionStarter.starte(
                ctx,
                sucheIntent(b),
                "Gemma: Spotify",
                "${wasText(b)} starten"
            )
        } catch (e: Exception) {
            // A failure is only logged, so transfer and spielen still return their server
            // sentence.
            StationService.erkLogZeile("spotify: hinweis ${e.javaClass.simpleName}")
        }
    }

    /** Pause: erst der Server, sonst ein lokales Pause. */
    fun pause(ctx: Context): String {
        // Unlike weiter, any server failure, including "nicht verbunden", falls back to a local
        // pause. That fallback still needs notification access.
        val erg = connectRuf(ctx, "spotify_pause")
        if (erg.ok) {
            StationService.erkLogZeile("spotify: pause (server)")
            return "Musik ist aus."
        }
        StationService.erkLogZeile("spotify: pause server (${erg.fehler}), lokal pausieren")
        return mediaCommand(ctx, "pause")
    }

    /** Uebernimmt die laufende Musik auf ein anderes Spotify-Geraet (nur ueber den Server). */
    fun wechsel(ctx: Context, b: MusikBefehl): String {
        // Switching devices has no local fallback. Every outcome, network failure included, maps
        // to its own sentence.
        val erg = connectRuf(ctx, "spotify_wechsel", b)
        return when {
            erg.ok -> {
                StationService.erkLogZeile(
                    "spotify: wechsel ${erg.geraet} (spielt=${if (erg.isPlaying) "ja" else "nein"})"
                )
                if (erg.isPlaying) "Ich wechsle auf ${erg.geraet}."
                else "Auf ${erg.geraet} übernommen, aber Spotify spielt noch nichts."
            }
            erg.fehler == "netz" -> {
                StationService.erkLogZeile("spotify: wechsel netzfehler")
                "Ich konnte den Wechsel gerade nicht ausführen."
            }
            // The user is asked to sign in, because a device switch cannot be done without a
            // connected account.
            erg.fehler == "nicht verbunden" -> {
                StationService.erkLogZeile("spotify: kein user-token")
                NICHT_VERBUNDEN
            }
            erg.fehler == "geraet nicht gefunden" -> {
                StationService.erkLogZeile("spotify: geraet nicht gefunden (${b.geraetName})")
                // A null device name counts as blank, which makes the list sentence ask which
                // device to use.
                geraeteListeSpruch(b.geraetName ?: "", erg.geraete)
            }
            erg.fehler == "spotify nicht erreichbar" -> "Spotify ist gerade nicht erreichbar."
            else -> {
                // Rejections other than the known codes are logged with the HTTP status and spoken
                // with it too.
                StationService.erkLogZeile("spotify: wechsel abgelehnt HTTP ${erg.http}")
                "Spotify hat den Wechsel gerade nicht gemacht (Fehler ${erg.http})."
            }
        }
    }

    /** Spotify NUR lesen: was laeuft gerade, ueber alle Spotify-Connect-Geraete.
     *  null, wenn der Server nicht antwortet, der Nutzer nicht verbunden ist oder
     *  kein Titel bekannt ist. */
    fun jetztFern(ctx: Context): ApiClient.SpotifyNow? {
        // Unlike connectRuf, this read is wrapped. An exception is logged and then treated like a
        // missing answer.
        val jetzt = try {
            ApiClient.spotifyNow(
                Store.get(ctx, "server_url", "https://server.example/alexa/api.php"),
                Store.get(ctx, "token"),
                phone = ApiClient.geraetId(ctx)
            )
        } catch (e: Exception) {
            StationService.erkLogZeile("spotify: fern ${e.javaClass.simpleName}")
            null
        }
        if (jetzt == null) {
            StationService.erkLogZeile("spotify: fern Server weg")
            return null
        }
        // A reply that is not connected or has a blank title is treated as "nothing known", so the
        // caller gets null rather than an empty entry.
        if (!jetzt.verbunden || jetzt.titel.isBlank()) {
            StationService.erkLogZeile(
                "spotify: fern leer (verbunden=${jetzt.verbunden}, " +
                    "titel='${jetzt.titel}', geraet='${jetzt.geraet}')"
            )
            return null
        }
        StationService.erkLogZeile(
            "spotify: fern ${jetzt.titel} -> ${jetzt.geraet} " +
                "(spielt=${if (jetzt.laeuft) "ja" else "nein"})"
        )
        // Only a connected reply with a non-blank title gets this far, whether or not it is
        // currently playing.
        return jetzt
    }

    /** "spiele weiter": zuerst der Server, sonst lokal. */
    fun weiter(ctx: Context): String {
        val erg = connectRuf(ctx, "spotify_resume")
        // A network failure goes straight to a local resume. If no session exists and Spotify is
        // installed, mediaCommand opens Spotify for "weiter".
        if (erg.fehler == "netz") return mediaCommand(ctx, "weiter")
        return if (erg.ok) {
            StationService.erkLogZeile(
                "spotify: weiter ${erg.geraet} (spielt=${if (erg.isPlaying) "ja" else "nein"})"
            )
            if (erg.isPlaying) "Weiter auf ${erg.geraet}."
            else "Ich habe es auf ${erg.geraet} gestartet, Spotify spielt noch nicht."
        } else {
            StationService.erkLogZeile("spotify: weiter server (${erg.fehler}), lokal")
            // A missing sign-in is spoken as such instead of being tried locally. Every other
            // server error resumes locally.
            if (erg.fehler == "nicht verbunden") NICHT_VERBUNDEN
            else mediaCommand(ctx, "weiter")
        }
    }

    /** Naechster Titel - Server mit lokalem Fallback. */
    fun naechstes(ctx: Context): String =
        titelWechsel(ctx, "spotify_next", "naechstes")

    /** Vorheriger Titel - Server mit lokalem Fallback. */
    fun vorheriges(ctx: Context): String =
        titelWechsel(ctx, "spotify_prev", "vorheriges")

    /**
     * titelWechsel is shared by next and previous. op is the server operation and lokal is the
     * matching mediaCommand keyword; the two must name the same direction.
     */
    private fun titelWechsel(ctx: Context, op: String, lokal: String): String {
        val erg = connectRuf(ctx, op)
        if (erg.fehler == "netz") return mediaCommand(ctx, lokal)
        return if (erg.ok) {
            StationService.erkLogZeile("spotify: $op -> ${erg.geraet}")
            // Any op other than "spotify_next" produces the "previous" sentence.
            if (op == "spotify_next") "Nächster Titel." else "Vorheriger Titel."
        } else {
            StationService.erkLogZeile("spotify: $op server (${erg.fehler}), lokal")
            // As in weiter, only "nicht verbunden" stops the local fallback. "netz" was already
            // handled above.
            if (erg.fehler == "nicht verbunden") NICHT_VERBUNDEN
            else mediaCommand(ctx, lokal)
        }
    }

    // ---------- Spotify öffnen ----------

    /** Oeffnet die konfigurierte Playlist bzw. Spotify selbst. Ist kein Start
     *  moeglich, geht es als Benachrichtigung. Nach einem Playlist-Start wird
     *  spaeter automatisch abgespielt. */
    fun open(ctx: Context): String {
        // The installation check comes first, so neither the playlist link nor the launch intent
        // is built for a missing app.
        if (!spotifyInstalliert(ctx)) return "Spotify ist auf diesem Gerät nicht installiert."
        // A trimmed playlist_uri chooses a view intent for that URI, pinned to Spotify. An empty
        // one chooses Spotify's plain launch intent.
        val uri = Store.get(ctx, "playlist_uri").trim()
        val intent = if (uri.isNotEmpty()) {
            Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(SPOTIFY)
        } else {
            // Without a launch intent the method returns the "cannot start" sentence right away.
            ctx.packageManager.getLaunchIntentForPackage(SPOTIFY)
                ?: return "Spotify lässt sich nicht starten."
        }
        // AktionStarter.starte either opens the activity or posts it as a notification. Each of
        // its three results gets its own sentence.
        return when (AktionStarter.starte(ctx, intent, "Gemma: Spotify öffnen", "Antippen, um Spotify zu starten")) {
            AktionStarter.Ergebnis.GEOEFFNET -> {
                StationService.erkLogZeile("spotify: geoeffnet")
                // A delayed play() is scheduled only when a playlist URI was opened, not after a
                // plain launch.
                if (uri.isNotEmpty()) spaeterPlay(ctx)
                "Spotify startet."
            }
            AktionStarter.Ergebnis.BENACHRICHTIGT ->
                "Ich habe dir Spotify als Benachrichtigung geschickt."
            AktionStarter.Ergebnis.FEHLER -> "Spotify konnte nicht gestartet werden."
        }
    }

    // ---------- Suchen und Spielen (Fallback) ----------

    /** Baut den Intent fuer MEDIA_PLAY_FROM_SEARCH samt Fokus-Extras. */
    fun sucheIntent(b: MusikBefehl): Intent {
        // The extras bundle is added first and SearchManager.QUERY is put afterwards, so the QUERY
        // value wins if the keys overlap.
        val intent = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH).setPackage(SPOTIFY)
        intent.putExtras(sucheExtras(b))
        intent.putExtra(SearchManager.QUERY, b.suche)
        return intent
    }

    /** Sucht den Treffer ueber den Server und oeffnet ihn per spotify:-Link.
     *  null, wenn nichts gefunden wurde oder der Start scheitert. */
    private fun deepLink(ctx: Context, b: MusikBefehl): String? {
        // The server looks up a single match. Both an exception and a null answer make deepLink
        // return null, so spielen tries its next path.
        val treffer = try {
            ApiClient.spotifySuche(
                Store.get(ctx, "server_url", "https://server.example/alexa/api.php"),
                Store.get(ctx, "token"),
                b.suche,
                b.fokus == Fokus.PLAYLIST,
                ApiClient.geraetId(ctx)
            )
        } catch (e: Exception) {
            StationService.erkLogZeile("spotify: Deep-Link-Suche ${e.javaClass.simpleName}")
            null
        } ?: return null
        // Only track, artist, playlist and album URIs are opened. Anything else returns null, for
        // example "spotify:show:x" or a web address.
        if (!istSpotifyUri(treffer.uri)) return null
        StationService.erkLogZeile("spotify: Deep-Link ${treffer.uri}")
        return try {
            // The first attempt is pinned to the Spotify package. If it throws, the second attempt
            // leaves the package open so any handler of the URI may take it.
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(treffer.uri))
                    .setPackage(SPOTIFY)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // The spoken sentence comes from the server's match, not from the user's own words.
            trefferSpruch(treffer)
        } catch (_: Exception) {
            // Ohne festes Paket nochmal versuchen.
            try {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(treffer.uri))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                trefferSpruch(treffer)
            } catch (e: Exception) {
                StationService.erkLogZeile("spotify: Deep-Link ${e.javaClass.simpleName}")
                null
            }
        }
    }

    /**
     * This is a pure prefix check. For example, "spotify:album:abc" is true and
     * "spotify:episode:abc" is false.
     */
    internal fun istSpotifyUri(uri: String): Boolean =
        uri.startsWith("spotify:track:") ||
            uri.startsWith("spotify:artist:") ||
            uri.startsWith("spotify:playlist:") ||
            uri.startsWith("spotify:album:")

    /**
     * A blank artist leaves out the "von" part, just as in connectAntwort.
     */
    internal fun trefferSpruch(t: ApiClient.SpotifyTreffer): String =
        if (t.kuenstler.isBlank()) "Ich spiele ${t.titel} auf Spotify."
        else "Ich spiele ${t.titel} von ${t.kuenstler} auf Spotify."

    /** Such-Extras fuer playFromSearch: Fokus und passender Objekt-Typ. */
    internal fun sucheExtras(b: MusikBefehl): Bundle {
        // The plain "query" key is always set. The focus key then chooses the MIME type that
        // matches the command's Fokus.
        val bundle = Bundle()
        bundle.putString("query", b.suche)
        when (b.fokus) {
            Fokus.PLAYLIST -> {
                bundle.putString("android.intent.extra.focus", "vnd.android.cursor.item/playlist")
                bundle.putString("android.intent.extra.playlist", b.suche)
            }
            Fokus.KUENSTLER -> {
                bundle.putString("android.intent.extra.focus", "vnd.android.cursor.item/artist")
                bundle.putString("android.intent.extra.artist", b.suche)
            }
            Fokus.ALBUM -> {
                bundle.putString("android.intent.extra.focus", "vnd.android.cursor.item/album")
                bundle.putString("android.intent.extra.album", b.suche)
            }
            Fokus.TITEL -> {
                bundle.putString("android.intent.extra.focus", "vnd.android.cursor.item/audio")
                // For a title focus, the title falls back to the whole search text, and the artist
                // extra is added only when an artist is known.
                bundle.putString("android.intent.extra.title", b.titel ?: b.suche)
                b.kuenstler?.let { bundle.putString("android.intent.extra.artist", it) }
            }
            // A device focus and a missing focus share the wildcard focus and add no type-specific
            // extra.
            Fokus.GERAET, null -> {
                bundle.putString("android.intent.extra.focus", "vnd.android.cursor.item/*")
            }
        }
        return bundle
    }

    /** Gesprochene Beschreibung des Wunsches. */
    private fun wasText(b: MusikBefehl): String = when (b.fokus) {
        // The phrase is embedded in spoken sentences, such as "Ich spiele die Playlist X auf
        // Spotify."
        Fokus.PLAYLIST -> "die Playlist ${b.suche}"
        Fokus.KUENSTLER -> "Musik von ${b.suche}"
        Fokus.ALBUM -> "das Album ${b.suche}"
        else -> if (b.titel != null && b.kuenstler != null) "${b.titel} von ${b.kuenstler}" else b.suche
    }

    // ---------- Suchen und Spielen ----------

    /** Spielt den Musikwunsch ab - vorn ueber Spotify Connect (Server), sonst
     *  lokal ueber Session, Deep-Link, MediaBrowser oder Suchintent. Gibt den
     *  gesprochenen Satz zurueck. */
    fun spielen(ctx: Context, b: MusikBefehl): String {
        // A blank search plays nothing specific, so it only opens Spotify or the configured
        // playlist.
        if (b.suche.isBlank()) return open(ctx)
        // A named device first tries a transfer. Only a network failure, which gives null, lets
        // the command go on to the later paths.
        if (b.geraetName != null) {
            val satz = transfer(ctx, b)
            if (satz != null) return satz
        }
        // Commands marked lokal skip the server and go straight to the local paths.
        if (!b.lokal) {
            val erg = connectRuf(ctx, "spotify_play", b)
            // Every answer except a network failure is final here, including server errors, so the
            // local paths run only when the server cannot be reached.
            if (erg.fehler != "netz") {
                StationService.erkLogZeile(
                    "spotify: play ${erg.titel} -> ${erg.geraet} (spielt=${if (erg.isPlaying) "ja" else "nein"})"
                )
                if (erg.ok && !erg.isPlaying) startHinweis(ctx, b)
                return connectAntwort(erg, b.geraetName)
            }
            StationService.erkLogZeile("spotify: play netzfehler, Fallback lokal")
        }
        // Every local path below needs the app, so a missing installation ends the command with an
        // explanation.
        if (!spotifyInstalliert(ctx)) {
            StationService.erkLogZeile("spotify: nicht installiert")
            return "Spotify ist auf diesem Gerät nicht installiert, deshalb kann ich ${wasText(b)} nicht abspielen."
        }
        // A Spotify session that is already active is used first, because playFromSearch on it
        // needs no activity start.
        val laufend = controller(ctx, true)
        if (laufend != null) {
            try {
                laufend.transportControls.playFromSearch(b.suche, sucheExtras(b))
                StationService.erkLogZeile("spotify: playFromSearch ueber laufende Session")
                spaeterPlay(ctx)
                return "Ich spiele ${wasText(b)} auf Spotify."
            } catch (e: Exception) {
                StationService.erkLogZeile("spotify: Session playFromSearch ${e.javaClass.simpleName}")
            }
        }
        // Next comes the server-assisted deep link. Its non-null sentence is returned as is.
        val link = deepLink(ctx, b)
        if (link != null) return link
        // Der MediaBrowser-Weg wartet auf den Main-Looper, darf also nicht darauf laufen.
        if (Looper.myLooper() != Looper.getMainLooper() && ueberMediaBrowser(ctx, b)) {
            spaeterPlay(ctx)
            return "Ich spiele ${wasText(b)} auf Spotify."
        }
        // An activity is started directly only while this app is in the foreground. Otherwise this
        // step is skipped.
        if (AktionStarter.appImVordergrund) {
            try {
                ctx.startActivity(sucheIntent(b).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                StationService.erkLogZeile("spotify: Suche per Intent (${b.fokus ?: "frei"})")
                spaeterPlay(ctx)
                return "Ich spiele ${wasText(b)} auf Spotify."
            } catch (e: Exception) {
                StationService.erkLogZeile("spotify: Intent ${e.javaClass.simpleName}")
            }
        }
        // The Spotify session is looked up again, so a session that appeared during the earlier
        // attempts is used.
        val session = controller(ctx, true)
        if (session != null) {
            try {
                session.transportControls.playFromSearch(b.suche, sucheExtras(b))
                StationService.erkLogZeile("spotify: playFromSearch ueber Session")
                spaeterPlay(ctx)
                return "Ich spiele ${wasText(b)} auf Spotify."
            } catch (e: Exception) {
                StationService.erkLogZeile("spotify: playFromSearch ${e.javaClass.simpleName}")
            }
        }
        // As a last resort, AktionStarter decides between opening the search intent and posting it
        // as a notification.
        return when (AktionStarter.starte(ctx, sucheIntent(b), "Gemma: Spotify", "${wasText(b)} abspielen")) {
            AktionStarter.Ergebnis.GEOEFFNET -> {
                spaeterPlay(ctx)
                "Ich spiele ${wasText(b)} auf Spotify."
            }
            AktionStarter.Ergebnis.BENACHRICHTIGT -> {
                StationService.erkLogZeile("spotify: als Benachrichtigung")
                "Ich habe dir ${wasText(b)} als Benachrichtigung geschickt, einmal antippen."
            }
            AktionStarter.Ergebnis.FEHLER -> "Spotify konnte nicht gestartet werden."
        }
    }

    /** Verbindet sich mit Spotifys MediaBrowserService und startet dort
     *  playFromSearch. Wartet bis zu 6 s auf das Ergebnis; true bei Erfolg. */
    private fun ueberMediaBrowser(ctx: Context, b: MusikBefehl): Boolean {
        // The application context is used because the browser, its callbacks and the delayed
        // disconnect can outlive the call.
        val app = ctx.applicationContext
        // Spotify's MediaBrowserService is found by its intent action within the Spotify package,
        // and the first match is used. A lookup failure counts as not found.
        val info: ServiceInfo? = try {
            app.packageManager.queryIntentServices(
                Intent("android.media.browse.MediaBrowserService").setPackage(SPOTIFY), 0
            ).firstOrNull()?.serviceInfo
        } catch (_: Exception) { null }
        if (info == null) {
            StationService.erkLogZeile("spotify: kein MediaBrowserService gefunden")
            return false
        }
        // Whichever callback fires first counts the latch down once. The calling thread waits on
        // it while everything else runs on the main looper.
        val fertig = CountDownLatch(1)
        var ok = false
        var browser: MediaBrowser? = null
        // The browser is created and connected on the main looper, where its callbacks arrive.
        // This is why spielen never calls this method from the main thread.
        Handler(Looper.getMainLooper()).post {
            try {
                browser = MediaBrowser(
                    app,
                    ComponentName(info.packageName, info.name),
                    object : MediaBrowser.ConnectionCallback() {
                        override fun onConnected() {
                            try {
                                // browser is assigned before connect() is called, so it is set by
                                // the time onConnected runs.
                                MediaController(app, browser!!.sessionToken).transportControls
                                    .playFromSearch(b.suche, sucheExtras(b))
                                ok = true
                                StationService.erkLogZeile("spotify: playFromSearch ueber MediaBrowser (wie Android Auto)")
                            } catch (e: Exception) {
                                StationService.erkLogZeile("spotify: MediaBrowser playFromSearch ${e.javaClass.simpleName}")
                            }
                            // The latch is released whether or not playFromSearch threw. Only a
                            // call that got through without an exception set ok.
                            fertig.countDown()
                        }

                        override fun onConnectionFailed() {
                            StationService.erkLogZeile("spotify: MediaBrowser abgelehnt")
                            fertig.countDown()
                        }

                        // A suspended connection also ends the wait, with ok left unchanged.
                        override fun onConnectionSuspended() {
                            fertig.countDown()
                        }
                    },
                    null
                )
                browser!!.connect()
            } catch (e: Exception) {
                StationService.erkLogZeile("spotify: MediaBrowser ${e.javaClass.simpleName}")
                // If construction or connect() throws, the latch is released here so the caller
                // does not wait the full 6 s.
                fertig.countDown()
            }
        }
        // After a timeout, the method simply returns whatever ok holds at that moment.
        if (!fertig.await(6L, TimeUnit.SECONDS)) {
            StationService.erkLogZeile("spotify: MediaBrowser Zeitueberschreitung")
        }
        // The disconnect is always posted 4 s later, even after a timeout. browser may still be
        // null if construction failed, which the safe call allows for.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                browser?.disconnect()
            } catch (_: Exception) {
            }
        }, 4000L)
        // True means only that playFromSearch was accepted without an exception, not that playback
        // began.
        return ok
    }

    /** Schiebt nach 2,5 s ein play() nach, falls Spotify dann noch nicht spielt. */
    private fun spaeterPlay(ctx: Context) {
        val app = ctx.applicationContext
        // After 2500 ms only Spotify's own session is checked. Without one nothing happens, and
        // any exception is swallowed.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val c = controller(app, true) ?: return@postDelayed
                // play() is sent only if the state is not STATE_PLAYING, so music that is already
                // running is left alone.
                if (c.playbackState?.state != PlaybackState.STATE_PLAYING) {
                    c.transportControls.play()
                    StationService.erkLogZeile("spotify: play() nachgeschoben")
                }
            } catch (_: Exception) {
            }
        }, 2500L)
    }

    /** Android-Medienstand samt Cover und Wiedergabeposition. */
    data class MedienStand(
        val titel: String,
        val kuenstler: String?,   // null, wenn gar kein Interpret geliefert wird
        val paket: String,        // welche App gerade den Ton stellt
        val spielt: Boolean,      // PlaybackState.STATE_PLAYING?
        val positionMs: Long,     // PlaybackState-Position beim letzten Statuswert
        val dauerMs: Long,        // 0 heisst: keine Gesamtlaenge bekannt
        val speed: Float,
        val positionSeitMs: Long, // Zeitpunkt der letzten Positionsaktualisierung
        val albumArt: Bitmap?,
        val albumArtUri: String?,
    )

    /**
     * Uses the general session choice: a playing session first, then Spotify, then the first
     * active one. Non-Spotify apps can therefore be reported.
     */
    fun medienStand(ctx: Context): MedienStand? {
        val controller = controller(ctx) ?: return null
        /**
         * Metadata and playback state are each read behind their own guard, so one failing read
         * leaves the other usable.
         */
        val meta = try { controller.metadata } catch (_: Exception) { null }
        val ps = try { controller.playbackState } catch (_: Exception) { null }

        /**
         * A missing title becomes an empty string after trimming.
         */
        val titel = meta?.getString(MediaMetadata.METADATA_KEY_TITLE)?.trim().orEmpty()

        /**
         * The artist falls back to the album artist, and a blank result becomes null.
         */
        val kuenstler = (meta?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: meta?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST))?.trim()
            ?.takeIf { it.isNotEmpty() }

        val spielt = try { ps?.state == PlaybackState.STATE_PLAYING } catch (_: Exception) { false }
        /**
         * An entry is produced only if there is a title or the player is playing. A paused player
         * with no title gives null, while a playing one with no title gives an entry with an empty
         * title.
         */
        if (titel.isEmpty() && !spielt) return null
        /**
         * The cover bitmap and the cover URI are read independently, and either may be null.
         */
        val cover = try { meta?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) } catch (_: Exception) { null }
        val coverUri = meta?.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        /**
         * Missing values get defaults: position 0, duration 0 (no length known), speed 1 and
         * update time 0.
         */
        return MedienStand(
            titel = titel,
            kuenstler = kuenstler,
            paket = controller.packageName,
            spielt = spielt,
            positionMs = ps?.position ?: 0L,
            dauerMs = meta?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L,
            speed = ps?.playbackSpeed ?: 1f,
            positionSeitMs = ps?.lastPositionUpdateTime ?: 0L,
            albumArt = cover,
            albumArtUri = coverUri,
        )
    }

    /** Öffentliche Kompatibilitätssicht für ältere Aufrufer. */
    fun aktuellerTitel(ctx: Context): MedienTitel? = medienStand(ctx)?.let {
        // This keeps medienStand's null rules and copies only the four basic fields.
        MedienTitel(it.titel, it.kuenstler, it.paket, it.spielt)
    }

    data class MedienTitel(
        val titel: String,
        val kuenstler: String?,   // null, wenn gar kein Interpret geliefert wird
        val paket: String,        // welche App gerade den Ton stellt
        val spielt: Boolean,      // PlaybackState.STATE_PLAYING?
    )

    // ---------- Lautstärke ----------

    /** Lautstaerke: erst der Server (Spotify Connect). Meldet er [LOKAL_FALLBACK],
     *  wird lokal die Android-Lautstaerke des Tablets geaendert. */
    fun lautstaerke(
        ctx: Context,
        richtung: Int = 0,
        prozent: Int? = null,
        geraet: String? = null,
    ): String {
        /**
         * This call has no local fallback around it; a network failure only shows up in erg.fehler
         * and then leads to LOKAL_FALLBACK.
         */
        val erg = ApiClient.spotifyAktion(
            Store.get(ctx, "server_url", "https://server.example/alexa/api.php"),
            Store.get(ctx, "token"), "spotify_volume",
            geraet = geraet.orEmpty(),
            phone = ApiClient.geraetId(ctx), prozent = prozent ?: -1, richtung = richtung
        )
        /**
         * On success the log shows the volume and device. On failure it shows the error code, or
         * "ok" when the code is empty.
         */
        StationService.erkLogZeile(
            "spotify: volume ${erg.fehler.ifEmpty { "ok" }} -> " +
                if (erg.ok) "${erg.volumen}% an ${erg.geraet}" else "lokal?"
        )
        /**
         * volumeAntwort is given the device wish with null turned into empty, which the device
         * list sentence reads as "which device?".
         */
        val satz = volumeAntwort(erg, geraet.orEmpty())
        /**
         * LOKAL_FALLBACK is a marker and is never spoken; it only switches to the tablet's own volume.
         */
        return if (satz == LOKAL_FALLBACK) lautstaerkeLokal(ctx, richtung, prozent) else satz
    }

    /** Satz zur Lautstaerke-Antwort des Servers; [LOKAL_FALLBACK], wenn lokal geregelt
     *  werden soll. Reine Funktion (testbar). */
    internal fun volumeAntwort(
        erg: ApiClient.SpotifyAktion,
        wunsch: String,
    ): String {
        // Example: ok with volumen 40 and device "Küche" gives "Lautstärke auf 40 Prozent, Küche."
        // A blank device leaves out the device name.
        return if (erg.ok && erg.geraet.isNotBlank()) {
            "Lautstärke auf ${erg.volumen} Prozent, ${erg.geraet}."
        } else if (erg.ok) {
            "Lautstärke auf ${erg.volumen} Prozent."
        } else if (erg.fehler == "geraet nicht gefunden") {
            // An unknown device lists the available devices and does not fall back to the tablet.
            geraeteListeSpruch(wunsch, erg.geraete)
        } else if (erg.fehler == "netz" || erg.fehler == "nicht verbunden") {
            // Server nicht erreichbar oder Spotify nicht verbunden: lokal regeln.
            LOKAL_FALLBACK
        } else {
            "Die Lautstärke konnte ich gerade nicht ändern."
        }
    }

    /** Lokale Android-Lautstaerke (Musik-Stream) des Tablets. */
    fun lautstaerkeLokal(
        ctx: Context,
        richtung: Int = 0,
        prozent: Int? = null,
    ): String {
        // A missing or non-AudioManager service gives a fixed sentence right away.
        val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            ?: return "Lautstärke lässt sich hier nicht ändern."
        return try {
            // The music stream's maximum step count is read first. MusikLogik converts between
            // these steps and percent in both directions.
            val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val alt = am.getStreamVolume(AudioManager.STREAM_MUSIC)
            // An explicit percent sets an absolute step. Otherwise the current step is moved in
            // the given direction.
            val neu = if (prozent != null) MusikLogik.prozentZuStufe(prozent, max)
                      else MusikLogik.lautstaerkeStufe(alt, max, richtung)
            // The flag value 0 changes the volume without showing the system volume UI.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, neu, 0) // ohne FLAG_SHOW_UI
            val neuProzent = MusikLogik.stufeZuProzent(neu, max)
            // An explicit percent is reported first. An unchanged step with a direction means the
            // limit was already reached.
            when {
                prozent != null -> "Lautstärke auf $neuProzent Prozent."
                neu == alt && richtung > 0 -> "Schon maximal laut."
                neu == alt && richtung < 0 -> "Schon ganz leise."
                richtung > 0 -> "Lauter, jetzt $neuProzent Prozent."
                else -> "Leiser, jetzt $neuProzent Prozent."
            }
        } catch (_: SecurityException) {
            "Lautstärke darf gerade nicht geändert werden (Nicht stören?)."
        } catch (_: Exception) {
            "Lautstärke lässt sich hier nicht ändern."
        }
    }

    // ---------- Systemweiter Medien-Zugriff (Notification Listener) ----------

    /** Weiter / Pause / Nächster / Vorheriger über die aktive Medien-Session.
     *  Geht nur, wenn der Benachrichtigungszugriff erteilt ist UND ein Medienplayer
     *  aktuell läuft. */
    fun mediaCommand(ctx: Context, cmd: String): String {
        // Every local command needs notification access, because controller reads sessions through
        // the listener component.
        if (!hatBenachrichtigungszugriff(ctx)) return ZUGRIFF_FEHLT
        // The general session choice may pick a playing app other than Spotify, and the command
        // then goes to that app.
        val controller = controller(ctx)
        if (controller == null) {
            // Kein Medienplayer läuft. Nur "Weiter" darf Spotify öffnen.
            return if (cmd == "weiter" && spotifyInstalliert(ctx)) open(ctx)
            else "Gerade läuft keine Musik."
        }
        val tc = controller.transportControls
        // Unknown commands answer without touching the player. Exceptions from the transport
        // controls give a generic sentence.
        return try {
            when (cmd) {
                "pause" -> { tc.pause(); "Pause." }
                "weiter" -> { tc.play(); "Weiter." }
                "naechstes" -> { tc.skipToNext(); "Nächster Titel." }
                "vorheriges" -> { tc.skipToPrevious(); "Vorheriger Titel." }
                else -> "Diesen Medien-Befehl kenne ich nicht."
            }
        } catch (_: Exception) { "Steuerung nicht möglich." }
    }

    /**
     * Like mediaCommand, this needs notification access, and it reports on whichever session
     * controller chooses.
     */
    fun wasLaeuft(ctx: Context): String {
        if (!hatBenachrichtigungszugriff(ctx)) return ZUGRIFF_FEHLT
        val controller = controller(ctx) ?: return "Gerade läuft nichts."
        val meta = controller.metadata
        val titel = meta?.getString(MediaMetadata.METADATA_KEY_TITLE)
        // The artist falls back to the album artist. Title and artist may both be null when passed
        // on.
        val kuenstler = meta?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: meta?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
        val spielt = controller.playbackState?.state == PlaybackState.STATE_PLAYING
        // The wording for missing values and for paused playback is left to MusikLogik.
        return MusikLogik.wasLaeuftText(titel, kuenstler, spielt)
    }

    // ---------- Helfer ----------

    /** Ist Spotify auf dem Tablet installiert und startbar? */
    fun spotifyInstalliert(ctx: Context): Boolean = try {
        // Installed here means Spotify has a launch intent. Any exception from the package manager
        // counts as not installed.
        ctx.packageManager.getLaunchIntentForPackage(SPOTIFY) != null
    } catch (_: Exception) { false }

    fun hatBenachrichtigungszugriff(ctx: Context): Boolean =
        try {
            // Access is present only if this app's own package is among the enabled notification
            // listener packages. An exception counts as no access.
            NotificationManagerCompat.getEnabledListenerPackages(ctx).contains(ctx.packageName)
        } catch (_: Exception) { false }

    /** Mit [nurSpotify] die Spotify-Session oder null. Sonst die gerade spielende
     *  Session, dann Spotify, dann die erste aktive, sonst null. */
    private fun controller(ctx: Context, nurSpotify: Boolean = false): MediaController? {
        // A missing MediaSessionManager, a failing session query or an empty session list all give
        // null.
        val msm = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as? MediaSessionManager ?: return null
        val sessions: List<MediaController> = try {
            // Active sessions are queried through this app's notification listener component. The
            // query throws without listener access, and the catch turns that into null.
            msm.getActiveSessions(ComponentName(ctx, MediaControlListener::class.java))
        } catch (_: Exception) { return null }
        if (sessions.isEmpty()) return null
        val spotify = sessions.firstOrNull { it.packageName == SPOTIFY }
        if (nurSpotify) return spotify
        // Example: sessions [A paused, Spotify paused, B playing] give B. With nothing playing
        // they give Spotify, and with no Spotify session they give A.
        return sessions.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: spotify
            ?: sessions[0]
    }
}
