/*
 * Holds the running countdown timers in a copy-on-write list whose changes are synchronized. A
 * caller drives tick periodically: it marks timers past endAt as expired and calls onExpire, then
 * calls it again every 30 s for each timer that is still expired. confirmAll removes the expired
 * timers and fires onConfirm, and displayLines renders the remaining time of each timer. The
 * callbacks run on whichever thread calls tick or confirmAll.
 */
package de.melrivia.kayhermes

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Akustischer Timer: meldet den Ablauf über onExpire und wiederholt die Meldung
 * alle 30 s, bis confirmAll die abgelaufenen Timer entfernt.
 */
object TimerStore {
    class Timer(val name: String, val durationMs: Long, val endAt: Long) {
        @Volatile var expired = false
        @Volatile var lastAlert = 0L
    }

    private val timers = CopyOnWriteArrayList<Timer>()

    @Volatile var onExpire: ((Timer) -> Unit)? = null
    @Volatile var onConfirm: (() -> Unit)? = null

    @Synchronized
    fun add(name: String, durationMs: Long): Timer {
        val n = if (name.isBlank()) "Timer" else name
        // endAt uses wall-clock time, so a change to the system clock shifts when the timer
        // expires.
        val t = Timer(n, durationMs, System.currentTimeMillis() + durationMs)
        timers += t
        return t
    }

    @Synchronized
    fun cancelByName(name: String): Boolean {
        val n = name.lowercase()
        // Case-insensitive substring match, and the earliest added match wins: "ei" removes "Eier"
        // if it was added before "Reis".
        val t = timers.firstOrNull { it.name.lowercase().contains(n) } ?: return false
        timers -= t
        return true
    }

    @Synchronized fun cancelLast(): Boolean {
        if (timers.isEmpty()) return false
        // add appends, so this removes the most recently added timer.
        timers.removeAt(timers.size - 1)
        return true
    }

    @Synchronized fun cancelAll(): Int { val n = timers.size; timers.clear(); return n }

    /** Bestätigt alle abgelaufenen (klingelnden) Timer. */
    @Synchronized fun confirmAll(): Boolean {
        val had = timers.any { it.expired }
        timers.removeAll { it.expired }
        if (had) onConfirm?.invoke()
        return had
    }

    @Synchronized fun active(): List<Timer> = timers.toList()

    fun tick(now: Long = System.currentTimeMillis()) {
        for (t in timers.toList()) {
            // lastAlert is set at first expiry, so repeats count from there: expiry at 0 repeats
            // at the first ticks at or after 30 000 and 60 000.
            if (!t.expired && now >= t.endAt) { t.expired = true; t.lastAlert = now; onExpire?.invoke(t) }
            else if (t.expired && now - t.lastAlert >= 30_000) { t.lastAlert = now; onExpire?.invoke(t) }
        }
    }

    fun displayLines(): List<String> {
        val now = System.currentTimeMillis()
        return timers.map { t ->
            val s = (t.endAt - now).coerceAtLeast(0) / 1000
            val p = if (s >= 3600) String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
                    else String.format("%d:%02d", s / 60, s % 60)
            "${t.name}: ${if (t.expired) "FERTIG" else "noch $p"}"
        }
    }
}
