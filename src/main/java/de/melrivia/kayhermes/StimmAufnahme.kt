package de.melrivia.kayhermes

/** Nimmt über die Mikrofonquelle auf und liefert die Audiodaten, oder null ohne Quelle/Aufnahme. */
internal class StimmAufnahme(private val quelle: MikroQuelle?) : () -> ByteArray? {
    /**
     * Returns null both when there is no source and when the recording yields nothing.
     */
    override fun invoke(): ByteArray? = quelle?.aufnahme(8)?.second
}
