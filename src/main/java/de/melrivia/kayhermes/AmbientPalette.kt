package de.melrivia.kayhermes

/** Farben einer Tageszeiten-Stufe für den Ambient-Schirm. */
data class AmbientPalette(
    val himmelOben: Int,
    val himmelUnten: Int,
    val text: Int,
    val dim: Int,
    val accent: Int,
    val karteOben: Int,
    val karteUnten: Int,
    val karteKante: Int,
    val chip: Int,
)
