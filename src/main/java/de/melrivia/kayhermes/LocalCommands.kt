/*
 * Routes a German voice or text command through a fixed chain of local handlers and returns a
 * German reply, or null when none of them claims the text. tryHandle, enqueue and handleTimer run
 * their work on one single-thread executor, so commands that arrive together are processed
 * strictly one after another. Each handler lowercases the text, and most also turn number words
 * into digits, before running regex checks, so "fünf minuten" reaches the duration parser as "5
 * minuten". Timer, alarm and sleep-timer state lives in TimerStore, WeckerStore and SchlafTimer.
 * The handlers change that state, then save it or plan the matching wake-up.
 */
package de.melrivia.kayhermes

import android.content.Context
import android.content.Intent
import android.provider.AlarmClock
import java.util.Calendar
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import org.json.JSONException

/**
 * Lokale Befehle: Erinnerungen, Wecker, Radio, Timer, Schlaf-Timer, Web-Seiten,
 * tado, Musik, Licht-Steuerung und App-Starts. Alle Befehle laufen in EINER
 * Reihenfolge-Warteschlange, damit sich nebeneinander laufende Eingaben
 * nicht gegenseitig ueberholen.
 */
object LocalCommands {

    // Reihenfolge-garantierende Warteschlange fuer alle Befehle.
    private val queue = Executors.newSingleThreadExecutor { r ->
        Thread(r, "lokale-befehle")
    }

    /** Fuehrt [block] in der Reihenfolge-Warteschlange aus und liefert das Ergebnis. */
    private fun <T> inReihenfolge(block: () -> T): T = try {
        // get() blocks the caller until every earlier command and this one have finished. A block
        // already running on the queue thread must not call this, because it would wait for a task
        // queued behind itself.
        queue.submit(Callable(block)).get()
    } catch (e: ExecutionException) {
        // Unwrapping lets callers see the original exception type, so handleTimer reports for
        // example "NumberFormatException" rather than "ExecutionException".
        throw e.cause ?: e
    }

    /**
     * Reiht einen Befehl in die Warteschlange und liefert die Antwort per [antwort]
     * asynchron. Fehler werden verschluckt; bei einem Fehler im Befehl kommt null.
     */
    fun enqueue(ctx: Context, text: String, antwort: (String?) -> Unit) {
        // execute does not block the caller, and the callback then runs on the "lokale-befehle"
        // thread, not on the thread that called enqueue.
        queue.execute {
            val a = try {
                // tryHandleJetzt is called directly because this already runs on the queue thread,
                // where tryHandle would wait for itself.
                tryHandleJetzt(ctx, text)
            } catch (e: Exception) {
                null
            }
            try {
                antwort(a)
            } catch (e: Exception) {
                // Fehler im Rueckruf ignorieren
            }
        }
    }

    // ---- Dauer-Angaben ----

    private val DUR_H = Regex("(\\d+|[a-zäöüß]+)\\s*(stunden?|std|h)\\b")
    /**
     * The capture also accepts letters, so a word like "im" matches as "i" + "m". parseDurationMs
     * skips such captures because they are not numbers.
     */
    private val DUR_M = Regex("(\\d+|[a-zäöüß]+)\\s*(minuten?|min|m)\\b")
    private val DUR_S = Regex("(\\d+|[a-zäöüß]+)\\s*(sekunden?|sek|s)\\b")

    // ---- gemeinsame Zahlworte -> Zahlen ----

    private val NUM_WORDS = mapOf(
        "null" to 0L, "ein" to 1L, "eine" to 1L, "eins" to 1L, "zwei" to 2L, "drei" to 3L,
        "vier" to 4L, "fünf" to 5L, "fuenf" to 5L, "sechs" to 6L,
        "sieben" to 7L, "acht" to 8L, "neun" to 9L, "zehn" to 10L,
        "elf" to 11L, "zwölf" to 12L, "zwoelf" to 12L, "fünfzehn" to 15L, "fuenfzehn" to 15L,
        "zwanzig" to 20L, "dreißig" to 30L, "dreissig" to 30L, "vierzig" to 40L, "fünfzig" to 50L,
        "fuenfzig" to 50L, "sechzig" to 60L
    )

    // Woerter, die nicht als Timer-Name gelten
    private val KEIN_NAME = setOf(
        "einen", "eine", "ein", "auf", "den", "der", "die", "für", "fuer",
        "mit", "von", "und", "bitte", "gemma", "hey", "hallo", "stell", "stelle", "setze", "starte", "timer",
        "minute", "minuten", "min", "sekunde", "sekunden", "sek", "stunde", "stunden", "std", "st", "stop",
        "stopp", "stoppen", "halt", "anhalten", "beenden", "abbrechen", "abbrech", "aus", "pause", "alle",
        "alles", "beide", "beiden"
    )

    /**
     * Only whole words are replaced, so "fünf" inside "fünfzehn" and "ein" inside "eine" stay
     * intact. "einen" is not in the map and stays a word. The match is case-sensitive, so callers
     * lowercase first, for example "timer zwei minuten" becomes "timer 2 minuten".
     */
    fun normalizeNumbers(t: String): String {
        var x = t
        for ((w, n) in NUM_WORDS) {
            x = x.replace(Regex("\\b$w\\b"), n.toString())
        }
        return x
    }

    // ---- TIMER / WECKER ----

    private fun parseDurationMs(t: String): Long? {
        // Only the first numeric match of each unit counts, so "1 stunde 30 minuten 10 sekunden"
        // gives 3_600_000 + 1_800_000 + 10_000 = 5_410_000 ms. A match whose capture is not a
        // number, for example "im" read as "i" + "m", is skipped rather than failing.
        var ms = 0L
        var found = false
        DUR_H.findAll(t).firstNotNullOfOrNull { it.groupValues[1].toLongOrNull() }?.let { ms += it * 3_600_000L; found = true }
        DUR_M.findAll(t).firstNotNullOfOrNull { it.groupValues[1].toLongOrNull() }?.let { ms += it * 60_000L; found = true }
        DUR_S.findAll(t).firstNotNullOfOrNull { it.groupValues[1].toLongOrNull() }?.let { ms += it * 1_000L; found = true }
        // null means no unit had a numeric value, which callers turn into a question. "0 minuten"
        // returns 0 and is rejected later as too short.
        return if (found) ms else null
    }

    /**
     * This runs without a Context, so TimerWach gets null and the default systemTimerStopp returns
     * false.
     */
    fun handleTimer(t: String): String? = try {
        inReihenfolge { timerLogic(t) }
    } catch (e: Exception) {
        "Timer konnte nicht gestellt werden (${e.javaClass.simpleName})."
    }

    /**
     * Versucht, Handy-Timer der Uhr-App zu stoppen (Kontext, Timer-Name oder null).
     * Austauschbar; Standard ist [systemTimerStoppStandard].
     */
    var systemTimerStopp: ((Context?, String?) -> Boolean)? = { ctx, _ -> systemTimerStoppStandard(ctx) }

    /** Oeffnet die Timer-Ansicht der Uhr-App; true, wenn das geklappt hat. */
    internal fun systemTimerStoppStandard(ctx: Context?): Boolean {
        // With a null context the fallback reports failure, and timerLogic then answers "Es läuft
        // kein Timer.".
        if (ctx == null) return false
        return try {
            val intent = Intent(AlarmClock.ACTION_SHOW_TIMERS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If no app handles ACTION_SHOW_TIMERS, this returns false instead of letting
            // startActivity throw. NEW_TASK is needed because ctx need not be an Activity.
            if (intent.resolveActivity(ctx.packageManager) == null) {
                return false
            }
            ctx.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun systemTimerHinweis(name: String?): String =
        "Das ist ein Handy-Timer. Ich habe die Uhr-App geöffnet, dort auf Stopp drücken."

    private fun timerLogic(t: String, ctx: Context? = null): String? {
        val tl = t.lowercase()
        val s = normalizeNumbers(tl)
        // null lets tryHandleJetzt go on to the next handlers.
        if (!s.contains("timer")) return null

        // Sleep-timer and signal commands are checked before the stop branch, so "schlaf timer
        // stoppen" never cancels the normal timers.
        if (Regex("\\bschlaf").containsMatchIn(s)) return schlafLogik(s)

        if (Regex("\\bsignale?\\b").containsMatchIn(s)) return signalLogik(s, ctx)

        // Timer stoppen (ohne "stell"): mit "stell"-Wort ist es eine Dauer, kein Stopp.
        val stellt = Regex("\\b(stell|stelle|setze)\\b").containsMatchIn(s)
        // The "stell" guard keeps a set command whose text also matches a stop word from
        // cancelling timers. "stop(pen)?" also matches inside "stopp".
        if (!stellt && Regex("stop(pen)?|halt|anhalten|beenden|abbrech(en)?|\\baus\\b")
                .containsMatchIn(s)) {
            if (Regex("\\b(alle|alles|beide|beiden)\\b").containsMatchIn(s)) {
                val n = TimerStore.cancelAll()
                if (n > 0) {
                    // TimerWach.loesche is the counterpart of TimerWach.plan, which is called when
                    // a timer is set.
                    TimerWach.loesche(ctx)
                    return if (n == 1) "Timer gestoppt." else "Alle $n Timer gestoppt."
                }
                // Keine eigenen Timer: Handy-Timer der Uhr-App versuchen
                return if (systemTimerStopp?.invoke(ctx, null) == true) systemTimerHinweis(null)
                else "Es läuft kein Timer."
            }
            // The word right before "timer" picks one timer. "pizza timer stoppen" cancels by the
            // name "pizza", while "den timer stoppen" gives the filler word "den", so all timers
            // are cancelled.
            val tb = Regex("([\\wäöüß-]+)[\\s-]+timer").find(s)
            val bezeichnung = tb?.groupValues?.get(1)
                ?.takeIf { it.lowercase() !in KEIN_NAME }
            val hat = if (bezeichnung != null) TimerStore.cancelByName(bezeichnung)
                      else TimerStore.cancelAll() > 0
            return if (hat) {
                // TimerWach is only cleared once no timers remain, so other running timers keep
                // their planned wake-up.
                if (TimerStore.active().isEmpty()) TimerWach.loesche(ctx)
                "Timer gestoppt."
            } else {
                // Kein eigener Timer offen: Handy-Timer der Uhr-App versuchen
                if (TimerStore.active().isEmpty() &&
                    systemTimerStopp?.invoke(ctx, bezeichnung) == true) systemTimerHinweis(bezeichnung)
                else "Es läuft kein Timer."
            }
        }

        val ms = parseDurationMs(s) ?: return "Wie lange soll der Timer laufen? Sag zum Beispiel: Timer 5 Minuten."
        // Any duration under one second is rejected, including "0 sekunden".
        if (ms < 1000L) return "Diese Zeit ist zu kurz."

        // Name: Wort vor "timer" ("pizza timer") oder danach ("timer backofen"),
        // bekanntes Fuellwort zaehlt nicht, sonst Nummerierung "Timer 1..n".
        var name = Regex("([\\wäöüß-]+)[\\s-]+timer").find(s)?.groupValues?.get(1)
            ?.takeIf { it.lowercase() !in KEIN_NAME }
        // After-word fallback: "timer backofen 10 minuten" gives "backofen". Digits are excluded,
        // because "timer zwei minuten" was normalized to "timer 2 minuten".
        if (name == null) {
            name = Regex("timer\\s+([\\wäöüß-]+)").find(s)?.groupValues?.get(1)
                ?.takeIf { !it.matches(Regex("\\d+")) && it.lowercase() !in KEIN_NAME }
        }
        // With two timers running, an unnamed one becomes "Timer 3". A given name is capitalized,
        // for example "pizza" becomes "Pizza" and the reply says "Timer Pizza".
        if (name.isNullOrEmpty()) name = "Timer ${TimerStore.active().size + 1}"
            else name = name.replaceFirstChar { it.uppercase() }
        TimerStore.add(name, ms)
        // The wake-up is planned at the absolute end time, taken right after the timer is stored.
        TimerWach.plan(ctx, System.currentTimeMillis() + ms)
        val minuten = ms / 60_000
        // Example: 90_000 ms gives minuten = 1 and rest = 30. The reply says "1 Minute" and leaves
        // out the seconds, because rest is only used below one minute.
        val rest = ((ms % 60_000) / 1000)
        // In der Antwort immer mit "Timer" vorn
        if (!name.startsWith("Timer")) name = "Timer $name"
        return if (minuten > 0) "$name gestellt: $minuten ${if (minuten == 1L) "Minute" else "Minuten"}."
               else "$name gestellt: $rest ${if (rest == 1L) "Sekunde" else "Sekunden"}."
    }

    private fun schlafLogik(s: String): String {
        val leer = "Es läuft kein Schlaf-Timer."
        // A status question counts only if no stop word appears, so "wie lange noch, stoppen"
        // stops the timer instead.
        if (Regex("wie lange|wie viel|wieviele|rest|noch(\\s|$)|status").containsMatchIn(s)
            && !Regex("stop|halt|abbrech|\\baus\\b").containsMatchIn(s)) {
            return SchlafTimer.restText()?.let { "Der Schlaf-Timer läuft noch $it." } ?: leer
        }
        // "weiterlaufen" also stops the sleep timer, which means the music is not stopped later.
        if (Regex("stop(pen)?|halt|anhalten|beenden|abbrech(en)?|\\baus\\b|weiterlaufen|weiter laufen")
                .containsMatchIn(s)) {
            return if (SchlafTimer.stoppen()) "Schlaf-Timer gestoppt, die Musik läuft weiter." else leer
        }
        val ms = parseDurationMs(s) ?: return "Wie lange soll der Schlaf-Timer laufen? Sag zum Beispiel: Schlaf-Timer 30 Minuten."
        // Sleep timers need at least five seconds, unlike normal timers, which need one.
        if (ms < 5000L) return "Diese Zeit ist zu kurz für einen Schlaf-Timer."
        SchlafTimer.stelle(ms, System.currentTimeMillis())
        return "Schlaf-Timer gestellt: ${SchlafTimer.restText(System.currentTimeMillis())}. Die Musik läuft weiter und wird dann gestoppt."
    }

    private fun signalLogik(s: String, ctx: Context?): String {
        // A set verb cancels a status question, so "stell das aktuelle timer signal auf glocke"
        // picks a new signal.
        val stellen = Regex("\\bstell|\\bstelle|\\bsetze|\\bwechsel|\\bnimm|\\bmach\\b").containsMatchIn(s)
        val fragt = Regex("aktiv|aktuell|welches").containsMatchIn(s) && !stellen
        val fragtListe = Regex("welche|liste|auswahl|gibt es").containsMatchIn(s)
        val ziel = TimerSignal.zielAusBefehl(s)
        // A named target is ignored when the text asks a question. "welche" also matches inside
        // "welches", so "welches signal ist aktiv" has both flags set, and the when picks fragt
        // first.
        if (ziel != null && !fragt && !fragtListe) {
            TimerSignal.waehle(ctx, ziel.key)
            return "Timer-Signal auf ${ziel.label} gestellt."
        }
        return when {
            fragt -> "Aktives Timer-Signal: ${TimerSignal.aktive().label}."
            // With neither a question nor a known target, the choices are listed along with an
            // example.
            !fragtListe -> "Zur Auswahl stehen: ${TimerSignal.listeText()}. Sag zum Beispiel: " +
                "stell das Timer-Signal auf Glocke."
            else -> "Aktives Timer-Signal: ${TimerSignal.aktive().label}. " +
                "Zur Auswahl stehen: ${TimerSignal.listeText()}."
        }
    }

    fun schlafMusikBefehl(t: String): String? {
        val tl = normalizeNumbers(t.lowercase())
        val musik = Regex("\\b(musik|spotify)\\b").containsMatchIn(tl)

        // Musik weiterlaufen lassen: Schlaf-Timer stoppen
        if (musik && Regex("weiter\\s*laufen|weiterlaufen|lauf weiter|weiter spielen lassen")
                .containsMatchIn(tl)) {
            return if (SchlafTimer.stoppen()) "Schlaf-Timer gestoppt, die Musik läuft weiter."
                   else "Die Musik läuft einfach weiter - es ist kein Schlaf-Timer aktiv."
        }

        // Musik spaeter stoppen: "Musik in 30 Minuten stoppen"
        if (!musik) return null
        if (!Regex("stop(pen)?|pausier(en|e)?|anhalten|\\baus\\b|ausmachen|ausschalten|beenden")
                .containsMatchIn(tl)) return null
        // The duration is read only after the first "in" or "nach". Example: "musik in 30 minuten
        // stoppen" leaves " 30 minuten stoppen", which gives 1_800_000 ms.
        val nach = Regex("\\b(?:in|nach)\\b").find(tl) ?: return null
        val rest = tl.substring(nach.range.last + 1)
        val ms = parseDurationMs(rest) ?: return null
        // Returning null for under ten seconds lets the text fall through to later handlers
        // instead of giving an error.
        if (ms < 10_000L) return null
        SchlafTimer.stelle(ms, System.currentTimeMillis())
        return "Schlaf-Timer gestellt: Musik stoppt in ${SchlafTimer.restText(System.currentTimeMillis())}."
    }

    @Throws(JSONException::class)
    fun weckerBefehl(t: String, ctx: Context? = null): String? {
        val s = normalizeNumbers(t.lowercase())
        // Klingelt der Wecker gerade, ist "noch 5 min" ein Schlummern und kein neuer Wecker.
        val snooze = WeckerStore.klingelt != null && Regex("noch\\s+\\d+\\s*min").containsMatchIn(s)
        if (!s.contains("weck") && !s.contains("snooze") && !s.contains("schlummer") && !snooze) return null

        // Snooze applies only while an alarm is ringing. Without a minute number, for example
        // "schlummern", it snoozes for 5 minutes.
        if ((WeckerStore.klingelt != null) &&
            Regex("snooze|schlummer|noch\\s+\\d+\\s*min").containsMatchIn(s)) {
            val min = Regex("(\\d+)\\s*min").find(s)?.groupValues?.get(1)?.toLongOrNull() ?: 5L
            WeckerStore.snooze(min)
            // Every change to the alarm list is followed by speichere.
            WeckerStore.speichere(ctx)
            return "Schlummer: ich wecke dich in $min ${if (min == 1L) "Minute" else "Minuten"} nochmal."
        }

        if (Regex("stop(pen)?|halt|abbrech|beenden|ausmachen|ausschalten|löschen|lösche|loeschen|loesche|\\baus\\b").containsMatchIn(s)) {
            // A ringing alarm is stopped first, and this also silences the radio and the timer
            // alarm.
            if (WeckerStore.stoppeKlingeln()) {
                // Beim Stoppen auch Radio und Timer-Alarm still machen.
                Radio.stoppen()
                TimerAlarm.stoppen()
                return "Wecker gestoppt. Guten Morgen."
            }
            // If no alarm is ringing, "alle" or "aus" deletes every alarm, so "wecker aus" clears
            // them all. Otherwise only the next alarm is deleted.
            if (Regex("\\balle\\b|\\balles\\b|\\baus\\b|ausmachen|ausschalten").containsMatchIn(s)) {
                val n = WeckerStore.loescheAlle()
                WeckerStore.speichere(ctx)
                return if (n > 0) (if (n == 1) "Wecker gelöscht." else "Alle $n Wecker gelöscht.") else "Es ist kein Wecker gestellt."
            }
            val next = WeckerStore.naechster() ?: return "Es ist kein Wecker gestellt."
            WeckerStore.loesche(next.id)
            WeckerStore.speichere(ctx)
            val bes = next.sender?.let { " mit $it" } ?: ""
            return "Wecker für ${WeckerStore.tagText(next.zeitMs, System.currentTimeMillis())} ${WeckerStore.zeitText(next.zeitMs)}$bes gelöscht."
        }

        // A clock time such as "7:30", "um 7" or "auf 6" turns a question word into a set command.
        if (Regex("wann|welche|liste|auswahl|gibt es|stehen|status|übrig").containsMatchIn(s) &&
            !Regex("\\d{1,2}\\s*[:.]\\d{2}|\\bum\\s+\\d|\\bauf\\s+\\d").containsMatchIn(s)) {
            val liste = WeckerStore.liste()
            if (liste.isEmpty()) return "Es ist kein Wecker gestellt."
            val next = liste.first()
            val bes = next.sender?.let { " mit $it" } ?: ""
            // The reply names only the first entry from liste() and adds the total when there is
            // more than one alarm.
            val mehr = if (liste.size > 1) " Insgesamt ${liste.size} Wecker." else ""
            return "Nächster Wecker: ${WeckerStore.tagText(next.zeitMs, System.currentTimeMillis())} ${WeckerStore.zeitText(next.zeitMs)}$bes.$mehr"
        }

        val zeit = WeckerStore.parseWeckzeit(s)
            ?: return "Wann soll ich dich wecken? Sag zum Beispiel: weck mich morgen um 7 mit Radio Paradise."
        val senderName = WeckerStore.parseSender(s)?.let {
            // An unknown station returns from weckerBefehl directly, so no alarm is set. A known
            // one is stored under Radio's spelling of the name.
            Radio.suche(it)?.name ?: return "Radio $it kenne ich nicht. Ich habe: ${Radio.listeText()}."
        }
        val eintrag = WeckerStore.stelle(zeit, senderName)
        WeckerStore.speichere(ctx)
        val bes = senderName?.let { " mit $it" } ?: ""
        return "Wecker gestellt: ${WeckerStore.tagText(eintrag.zeitMs, System.currentTimeMillis())} um ${WeckerStore.zeitText(eintrag.zeitMs)}$bes."
    }

    // ---- Radio ----

    fun radioBefehl(t: String, ctx: Context?): String? {
        val s = t.lowercase()
        if (!s.contains("radio")) return null
        // Alarm texts that mention the radio return null here and are handled by weckerBefehl.
        if (s.contains("weck")) return null    // Wecker mit Radio gehoert zum Wecker-Befehl
        // The stop check runs before the station lookup, so "radio aus" works without naming a
        // station.
        if (Regex("stop(pen)?|pausier(en|e)?|anhalten|\\baus\\b|ausmachen|ausschalten|beenden|halt").containsMatchIn(s)) {
            return if (Radio.stoppen()) "Radio aus." else "Es läuft kein Radio."
        }
        if (Regex("was läuft|welcher sender|welche sender|liste|auswahl|gibt es").containsMatchIn(s)) {
            return if (Radio.an) "Es läuft Radio ${Radio.aktiverName}."
                   else "Ich habe: ${Radio.listeText()}. Sag zum Beispiel: spiel Radio Paradise."
        }
        val sender = Radio.suche(s) ?: return "Diesen Radiosender kenne ich nicht. Ich habe: ${Radio.listeText()}."
        // The station was already checked, so an unknown one gets a reply even without a context.
        if (ctx == null) return null    // ohne App-Kontext nicht abspielbar
        Radio.spiele(ctx, sender)
        return "Radio ${sender.name} läuft."
    }

    // ---- Erinnerung / Kalender ----

    // Format: "erinnerung 2026-07-03 10:00 Zahnarzt"
    private val ERINNERUNG = Regex(
        "^erinnerung\\s+(\\d{4}-\\d{2}-\\d{2})[t ](\\d{1,2}):(\\d{2})\\s*(.*)$",
        RegexOption.IGNORE_CASE)

    /**
     * Plant einen Termin aus dem "erinnerung"-Befehl im [ErinnerungStore];
     * null, wenn der Text nicht dem Format entspricht.
     */
    private fun handleErinnerung(ctx: Context, original: String): String? {
        // The match runs on the original text and ignores case, so the title keeps its capital
        // letters.
        val m = ERINNERUNG.find(original.trim()) ?: return null
        return try {
            val (datum, stunde, minute) = Triple(
                m.groupValues[1], m.groupValues[2].toInt(), m.groupValues[3].toInt())
            val titel = m.groupValues[4].trim().ifBlank { "Termin" }
            val teile = datum.split("-")
            // Zeitpunkt in der lokalen Zeitzone des Geraets
            val zeitpunkt = Calendar.getInstance()
            // Calendar months start at zero. Calendar is lenient by default, so out-of-range
            // fields roll over and do not throw.
            zeitpunkt.set(teile[0].toInt(), teile[1].toInt() - 1, teile[2].toInt(), stunde, minute, 0)
            // getInstance carries the current milliseconds, which would otherwise shift the time.
            zeitpunkt.set(Calendar.MILLISECOND, 0)

            // Zero planned alarms means the time has already passed.
            val alarme = ErinnerungStore.planeTermin(ctx, titel, zeitpunkt.timeInMillis)
            StationService.erkLogZeile(
                "geraet: erinnerung $datum $stunde:$minute '$titel' -> $alarme Alarm(e)")
            if (alarme > 0) "Erinnerung gesetzt." else "Der Termin ist schon vorbei, keine Erinnerung gesetzt."
        } catch (e: Exception) {
            "Erinnerung konnte nicht gesetzt werden (${e.javaClass.simpleName})."
        }
    }

    // ---- Einstieg ----

    /** Liefert den deutschen Antwort-Text, oder null wenn es kein lokaler Befehl ist. */
    fun tryHandle(ctx: Context, text: String): String? =
        inReihenfolge { tryHandleJetzt(ctx, text) }

    /**
     * Die eigentliche Verteilung (innerhalb der Warteschlange verwendet).
     * Reihenfolge: Erinnerung -> Wecker -> Radio -> Timer -> Schlaf-Musik ->
     * Web-Seite -> tado -> Musik -> Licht -> App -> sonst null.
     */
    fun tryHandleJetzt(ctx: Context, text: String): String? {
        val trimmed = text.trim()
        val tl = trimmed.lowercase()
        // A text that starts with "erinnerung" but does not fit the format falls through to the
        // later handlers.
        if (tl.startsWith("erinnerung ")) handleErinnerung(ctx, trimmed)?.let { return it }
        // This trigger matches the one in weckerBefehl, so only texts it will claim go there. An
        // error becomes a reply and ends the chain.
        if (tl.contains("weck") || tl.contains("snooze") || tl.contains("schlummer") ||
            (WeckerStore.klingelt != null && Regex("noch\\s+\\d+\\s*min").containsMatchIn(tl))) {
            try { weckerBefehl(tl, ctx)?.let { return it } }
            catch (e: Exception) { return "Wecker konnte nicht gestellt werden (${e.javaClass.simpleName})." }
        }
        try {
            // Radio errors are only logged, and the chain goes on, unlike alarm and timer errors,
            // which end it with a reply.
            radioBefehl(tl, ctx)?.let { return it }
        } catch (e: Exception) {
            StationService.erkLogZeile("radio: fehler ${e.javaClass.simpleName}")
        }
        if (tl.contains("timer")) {
            try { timerLogic(tl, ctx)?.let { return it } }
            catch (e: Exception) { return "Timer konnte nicht gestellt werden (${e.javaClass.simpleName})." }
        }

        // This comes after the timer handler, so "musik in 30 minuten stoppen" sets a sleep timer
        // only when no "timer" handler has claimed it.
        schlafMusikBefehl(tl)?.let { return it }
        // Web-Suche: oeffnet die Webseite im Browser
        MusikLogik.webUrl(trimmed)?.let { return AktionStarter.webseite(ctx, it) }
        TadoLogik.parse(trimmed)?.let { tado ->
            val out = try { TadoLogik.execute(ctx, tado) }
                      catch (e: Exception) { "tado-Befehl fehlgeschlagen (${e.javaClass.simpleName})." }
            // Log lines are capped at 60 characters of input and 80 of output.
            StationService.erkLogZeile("geraet: ${trimmed.take(60)} -> tado ${tado.art} -> ${out.take(80)}")
            return out
        }
        MusikLogik.parse(trimmed)?.let { befehl ->
            val out = try { Music.ausfuehren(ctx, befehl) }
                      catch (e: Exception) { "Musik-Befehl fehlgeschlagen (${e.javaClass.simpleName})." }
            StationService.erkLogZeile("geraet: ${trimmed.take(60)} -> ${befehl.art} -> ${out.take(80)}")
            return out
        }
        // Licht vor App-Starts
        val licht = try { Lights.handle(ctx, trimmed) }
                    catch (e: Exception) { "Licht-Befehl fehlgeschlagen (${e.javaClass.simpleName})." }
        if (licht != null) {
            StationService.erkLogZeile("geraet: ${trimmed.take(60)} -> ${licht.take(80)}")
            return licht
        }
        AppLogik.appName(trimmed)?.let { name ->
            val out = try { AktionStarter.app(ctx, name) }
                      catch (e: Exception) { "App konnte nicht gestartet werden (${e.javaClass.simpleName})." }
            StationService.erkLogZeile("geraet: ${trimmed.take(60)} -> ${out?.take(80) ?: "App nicht gefunden"}")
            // If the app is not found, the result is logged and the chain ends with null.
            if (out != null) return out
        }
        return null
    }
}
