package de.melrivia.kayhermes

/** Ergebnis-Callback, der den übergebenen Text ignoriert. */
object MainActivityOhneFortschritt : (String) -> Unit {
    /**
     * Used where a result callback is required but the result does not matter.
     */
    override fun invoke(it: String) {
    }
}
