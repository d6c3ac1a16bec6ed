/*
 * Keeps the three most recent question/answer pairs in memory, newest first, and renders them as
 * one text block. Both methods synchronize on the object, which also guards the shared
 * SimpleDateFormat.
 */
package de.melrivia.kayhermes

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/** Antwort-Historie: nur im Prozess, max. 3 Einträge, kein Persistieren. */
object History {
    data class Entry(val time: String, val question: String, val answer: String)

    private val items = ArrayDeque<Entry>()
    private val fmt = SimpleDateFormat("HH:mm", Locale.GERMANY)

    @Synchronized
    fun add(question: String, answer: String) {
        /**
         * A 50-character question becomes its first 46 characters plus an ellipsis. The answer is
         * flattened to one line and cut to 120 characters without a marker.
         */
        val q = if (question.length > 46) question.take(46) + "…" else question
        items.addFirst(Entry("Heute ${fmt.format(Date())}", "„$q“",
            answer.replace("\n", " ").take(120)))
        while (items.size > 3) items.removeLast()
    }

    @Synchronized
    fun asText(): String = if (items.isEmpty()) "Noch keine Antworten." else
        items.joinToString("\n\n") { "${it.time}\n${it.question}\n${it.answer}" }
}
