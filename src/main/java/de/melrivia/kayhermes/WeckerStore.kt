/*
 * Keeps an in-memory list of alarms that the app polls through tick() rather than a system
 * scheduler. stelle adds entries with increasing ids. tick removes the first due entry and marks
 * it as ringing, and stoppeKlingeln or snooze end that ringing state, with snooze adding a new
 * alarm. Most mutating methods lock on the object, while the volatile ringing fields can be read
 * without the lock. Pure helpers turn free text into a target time or station, and ladeJson/toJson
 * move the list to and from a JSON string kept in Store.
 */
package de.melrivia.kayhermes

import android.content.Context
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Wecker: Zeitpunkte, zu denen die App klingelt ("weck mich um 6 Uhr").
 *
 * In-App-Ausloeser: faellige Wecker werden per tick() geprueft (kein AlarmManager).
 */
object WeckerStore {
    /**
     * Matches the literal key that lade and speichere pass to Store.
     */
    const val STORE_KEY = "wecker_liste"

    /** Der gerade klingelnde Wecker, sonst null. */
    @Volatile
    var klingelt: Wecker? = null
        private set

    /**
     * Holds the now value tick used when the current alarm began ringing; tick clears klingelt
     * once more than 600,000 ms have passed since then.
     */
    @Volatile
    var klingeltSeit: Long = 0L
        private set

    class Wecker(val id: Long, val zeitMs: Long, val sender: String?)

    private val wecker = CopyOnWriteArrayList<Wecker>()
    /**
     * Next id handed out by stelle; ladeJson resets it to one above the highest loaded id, so
     * restored ids 3 and 7 continue at 8.
     */
    private var naechsteId = 1L

    @Synchronized
    fun stelle(zeitMs: Long, sender: String?, now: Long = System.currentTimeMillis()): Wecker {
        // A blank or whitespace-only station name is stored as null.
        val w = Wecker(naechsteId++, zeitMs, sender?.trim()?.takeIf { it.isNotEmpty() })
        wecker += w
        return w
    }

    /**
     * Returns a sorted copy, while the backing list itself stays in insertion order.
     */
    @Synchronized fun liste(): List<Wecker> = wecker.sortedBy { it.zeitMs }

    /** Der naechste noch nicht faellige Wecker. */
    @Synchronized
    fun naechster(now: Long = System.currentTimeMillis()): Wecker? =
        wecker.filter { it.zeitMs > now }.minByOrNull { it.zeitMs }

    /**
     * Returns false when no alarm has that id.
     */
    @Synchronized fun loesche(id: Long): Boolean = wecker.removeAll { it.id == id }

    @Synchronized fun loescheAlle(): Int { val n = wecker.size; wecker.clear(); return n }

    @Synchronized fun anzahl(): Int = wecker.size

    /**
     * Entnimmt den ersten faelligen Wecker (feuern genau einmal) und laesst ihn klingeln.
     * Ein Klingeln endet nach 10 Minuten von selbst.
     */
    @Synchronized
    fun tick(now: Long = System.currentTimeMillis()): Wecker? {
        // Auto-stop: ringing since 1,000 with now at 601,001 gives 600,001 > 600,000, so the ring
        // clears even if nothing new is due.
        if (klingelt != null && now - klingeltSeit > 600_000L) {
            klingelt = null
        }
        // Takes the first due alarm in insertion order, not necessarily the earliest; with none
        // due it returns null and any ring still running stays.
        val faellig = wecker.firstOrNull { it.zeitMs <= now } ?: return null
        // Removing before ringing makes each alarm fire at most once; a further due alarm on a
        // later tick replaces the current ring.
        wecker.removeAll { it.id == faellig.id }
        klingelt = faellig
        klingeltSeit = now
        return faellig
    }

    @Synchronized
    fun stoppeKlingeln(): Boolean {
        val warAktiv = klingelt != null
        klingelt = null
        return warAktiv
    }

    /** Stoppt das Klingeln und stellt den Wecker um [minuten] spaeter neu. */
    @Synchronized
    fun snooze(minuten: Long, now: Long = System.currentTimeMillis()): Wecker? {
        // Acts only while something rings; otherwise no alarm is added.
        if (klingelt == null) return null
        val sender = klingelt?.sender
        klingelt = null
        // For example, minuten = 9 at now = 0 sets the new alarm to 540,000 ms and keeps the
        // station.
        return stelle(now + minuten * 60_000L, sender, now)
    }

    // ---------- Parser-Helfer (rein, testbar) ----------

    fun zeitText(zeitMs: Long, kal: Calendar = Calendar.getInstance()): String {
        // Cloning keeps the caller's calendar unchanged; kal's time zone decides the hour shown.
        val c = (kal.clone() as Calendar).apply { timeInMillis = zeitMs }
        return "%02d:%02d".format(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE))
    }

    fun tagText(zeitMs: Long, now: Long): String {
        val a = Calendar.getInstance().apply { timeInMillis = zeitMs }
        val b = Calendar.getInstance().apply { timeInMillis = now }
        // Any day other than today's, earlier or later, yields morgen.
        val gleichTag = a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR) &&
            a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
        return if (gleichTag) "heute" else "morgen"
    }

    /**
     * Zielzeit aus "…um 6 Uhr…" bzw. "…auf 7:15 Uhr…"; "morgen" im Text
     * erzwingt Folgetag, sonst gilt Heute — bleibt der Zeitpunkt schon
     * passiert, rutscht er automatisch auf morgen.
     */
    fun parseWeckzeit(t: String, now: Long = System.currentTimeMillis()): Long? {
        // Needs um or auf, then a one- or two-digit hour, optionally : or . and two minute digits;
        // "weck mich um 6.30" gives 6 and 30.
        val m = Regex("\\b(?:um|auf)\\s+(\\d{1,2})(?:[:.](\\d{2}))?\\s*(?:uhr)?\\b").find(t) ?: return null
        val stunde = m.groupValues[1].toIntOrNull() ?: return null
        // An absent minute group is an empty string, so the minute falls back to 0.
        val minute = m.groupValues[2].toIntOrNull() ?: 0
        if (stunde !in 0..23 || minute !in 0..59) return null
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, stunde)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // morgen always adds a day; without it, a time at or before now, such as 6:00 asked at
            // 7:00, moves to the next day.
            if (Regex("\\bmorgen\\b").containsMatchIn(t)) add(Calendar.DAY_OF_YEAR, 1) else if (timeInMillis <= now) add(Calendar.DAY_OF_YEAR, 1)
        }
        return cal.timeInMillis
    }

    /** Optionaler Radiosender: "... mit Radio Paradise". */
    fun parseSender(t: String): String? =
        Regex("\\bmit\\s+(.+?)\\s*$").find(t)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }

    // ---------- Persistenz ----------

    fun ladeJson(json: String) {
        // A parse failure leaves an empty list, never partial entries.
        wecker.clear()
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                wecker += Wecker(
                    o.optLong("id"),
                    o.optLong("zeitMs"),
                    if (o.isNull("sender")) null else o.optString("sender"),
                )
            }
            // An empty array sets naechsteId to 1; after an exception it keeps its previous value.
            naechsteId = (wecker.maxOfOrNull { it.id } ?: 0L) + 1
        } catch (_: Exception) { wecker.clear() }
    }

    @Throws(JSONException::class)
    fun toJson(): String {
        val arr = JSONArray()
        // Iterates the sorted copy from liste, so the stored JSON is ordered by time.
        for (w in liste()) {
            arr.put(JSONObject().put("id", w.id).put("zeitMs", w.zeitMs)
                .put("sender", w.sender ?: org.json.JSONObject.NULL))
        }
        return arr.toString()
    }

    fun lade(ctx: Context) = ladeJson(Store.get(ctx, "wecker_liste", "[]"))

    /**
     * With a null context nothing is saved.
     */
    @Throws(JSONException::class)
    fun speichere(ctx: Context?) { ctx?.let { Store.set(it, "wecker_liste", toJson()) } }
}
