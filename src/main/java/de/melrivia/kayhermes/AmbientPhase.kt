package de.melrivia.kayhermes

/** Tagesphase für den Ambient-Schirm. */
enum class AmbientPhase { MORGEN, TAG, ABEND, NACHT }
