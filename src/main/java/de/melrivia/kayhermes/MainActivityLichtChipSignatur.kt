package de.melrivia.kayhermes

/** Signatur eines Licht-Chips aus Name, Prozent und Zustand. */
object MainActivityLichtChipSignatur : (KachelLogik.LichtChip) -> CharSequence {
    /**
     * For example "Flur:40:true". A change in name, percent or state changes the signature.
     */
    override fun invoke(it: KachelLogik.LichtChip): CharSequence = "${it.name}:${it.prozent}:${it.an}"
}
