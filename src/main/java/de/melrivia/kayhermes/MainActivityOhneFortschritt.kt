package de.melrivia.kayhermes

/** Fortschritts-Callback, der den übergebenen Text ignoriert. */
object MainActivityOhneFortschritt : (String) -> Unit {
    /**
     * Used where a progress callback is required but the progress does not matter.
     */
    override fun invoke(it: String) {
    }
}
