/*
 * Pulls an app name out of a spoken sentence and ranks launcher labels against it. appName tries
 * START, then MACH_AUF, and rejects names that point to non-app targets, links or more than four
 * words. besteApp normalises the name with GeraeteLogik.normalisiere, widens it with SYNONYME and
 * a form without spaces, scores every label and returns the best index. Nothing here is mutable;
 * the patterns and the map are built once.
 */
package de.melrivia.kayhermes

import java.util.Locale

object AppLogik {
    private val START =
        Regex("", RegexOption.IGNORE_CASE)
    private val MACH_AUF = Regex("", RegexOption.IGNORE_CASE)
    /** Hinweise, die eher auf Webseite/Timer/Licht/Playlist verweisen als auf eine App. */
    private val KEIN_APP = Regex("\\b(webseite|website|internetseite|seite|url|link|timer|licht|lampe|lampen|playlist|tuer|fenster)\\b")

    /** Redet man eine App im Alltag anders an als ihr Launcher-Name lautet, helfen diese bekannten Gleichsetzungen (normalisierte Schreibweise). */
    private val SYNONYME: Map<String, List<String>> = mapOf(
        "kamera" to listOf("camera", "kamera"),
        "karten" to listOf("maps", "google maps"),
        "maps" to listOf("maps", "google maps"),
        "google maps" to listOf("maps", "google maps"),
        "einstellungen" to listOf("settings", "einstellungen"),
        "rechner" to listOf("calculator", "rechner"),
        "taschenrechner" to listOf("calculator", "rechner"),
        "" to listOf("clock", ""),
        "wecker" to listOf("clock", ""),
        "galerie" to listOf("gallery", "galerie", "fotos", "photos"),
        "fotos" to listOf("photos", "fotos", "gallery", "galerie"),
        "telefon" to listOf("phone", "telefon"),
        "kontakte" to listOf("contacts", "kontakte"),
        "nachrichten" to listOf("messages", "nachrichten"),
        "sms" to listOf("messages", "nachrichten"),
        "kalender" to listOf("calendar", "kalender"),
        "mail" to listOf("gmail", "e mail", "mail"),
        "email" to listOf("gmail", "e mail", "mail"),
        "e mail" to listOf("gmail", "e mail", "mail"),
        "browser" to listOf("chrome", "browser", "internet", "firefox"),
        "internet" to listOf("chrome", "browser", "internet"),
        "play store" to listOf("play store"),
        "playstore" to listOf("play store"),
        "youtube music" to listOf("youtube music", "yt music"),
        "dateien" to listOf("files", "dateien", "eigene dateien"),
        "wetter" to listOf("weather", "wetter")
    )

    /** Zieht den App-Namen aus einem Satz; null bei Hinweisen aus [KEIN_APP], Links oder mehr als vier Wörtern. */
    fun appName(satz: String): String? {
        val s = satz.trim().trimEnd(*charArrayOf()).trim()
        // If both patterns could match, START's capture wins; if neither matches, the result is
        // null.
        val m = START.find(s) ?: MACH_AUF.find(s) ?: return null
        // Both patterns must define capture group 1, because only that group is read.
        val name = m.groupValues[1].trim().trim(*charArrayOf())
        val norm = GeraeteLogik.normalisiere(name)
        if (norm.isEmpty()) return null
        // KEIN_APP matches whole words in the normalised text, so a name such as "licht" gives
        // null.
        if (KEIN_APP.containsMatchIn(norm)) return null
        if (norm.contains("://") || name.lowercase(Locale.ROOT).matches(Regex(""))) return null
        if (norm.split(*charArrayOf()).size > 4) return null
        // The raw name is returned, not the normalised one; besteApp normalises it again.
        return name
    }

    /** Gleicht ein gesprochenes Wort gegen bekannte App-Launcher-Namen ab; null, wenn nichts hinreichend passt. */
    fun besteApp(name: String, labels: List<String>): Int? {
        // A name that is empty after normalising gets null before any label is looked at.
        val r = GeraeteLogik.normalisiere(name)
        if (r.isEmpty()) return null
        // The literal name is placed at index 0, because the bonus below depends on that position.
        // Duplicate search terms are harmless, since only the highest score per label counts.
        val suchworte = buildList {
            add(r); addAll(SYNONYME[r].orEmpty()); add(r.replace(" ", ""))
        }
        var bestes: Int? = null
        var beste = 0
        labels.forEachIndexed { i, label ->
            val norm = GeraeteLogik.normalisiere(label)
            if (norm.isEmpty()) return@forEachIndexed
            var punkte = 0
            for ((idx, wort) in suchworte.withIndex()) {
                // The tiers run from exact match (100), through prefix or suffix word (80) and
                // substring (60), to edit distance at most 2 (50). Longer minimum lengths keep
                // short terms from matching loosely.
                val p = when {
                    norm == wort -> 100
                    norm.replace(" ", "") == wort -> 100
                    wort.length >= 3 && (norm.startsWith("$wort ") || norm.endsWith(" $wort")) -> 80
                    wort.length >= 4 && norm.contains(wort) -> 60
                    wort.length >= 5 && GeraeteLogik.levenshtein(norm, wort) <= 2 -> 50
                    else -> 0
                }
                // With the bonus, a literal exact hit (101) outranks an exact synonym hit (100).
                val bonus = if (idx == 0 && p > 0) p + 1 else p  // wörtlicher Treffer hat Vorrang vor Synonym
                if (bonus > punkte) punkte = bonus
            }
            // Example: label "camera" found as a synonym of "kamera" scores 100 × 100 − 6 = 9994.
            // The length penalty is capped at 99, and scores one point apart differ by 100 after
            // scaling, so the penalty only breaks ties and favours shorter labels.
            if (punkte> 0) punkte = punkte * 100 - minOf(norm.length, 99)
            // The comparison is strict, so among equal scores the earliest label wins.
            if (punkte> beste) {
                beste = punkte
                bestes = i
            }
        }
        // The result stays null when no label scored above zero.
        return bestes
    }
}
