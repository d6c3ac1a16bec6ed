package de.melrivia.kayhermes

/**
 * Erkennt an Miras Antwort eine Misserkennung ("nicht verstanden", "verstanden nicht", ...).
 * Regex IGNORE_CASE.
 */
object Misserkennung {
    /**
     * Alternatives use \S* for the umlaut so both "ü" and "ue" spellings match, in any case,
     * anywhere in the text.
     */
    private val muster = Regex(
        "unverst\\S*ndlich|nicht verstanden|verstanden nicht|nichts verstanden|" +
        "verstehe ich nicht|nicht verstanden|kommt unverst\\S*ndlich|schwer verst\\S*ndlich",
        RegexOption.IGNORE_CASE
    )

    /** true, wenn Miras [text] wie eine Verstehens-Grenze klingt. */
    fun inAntwort(text: String): Boolean = muster.containsMatchIn(text)
}
