package de.melrivia.kayhermes

/** Stilles Nachladen der tado-Zonen; eine leere Liste laesst das Bild stehen. */
private class LadeTadoStumm(private val sheets: KachelSheets) : () -> Unit {
    /**
     * Must run off the main thread. An empty fetch leaves the shown zones as they are and shows no
     * error.
     */
    override fun invoke() {
            // Blocking network call; the result is drawn via the main thread afterwards.
            val zonen = Tado.zonen(ApiClient.tado(
                sheets.serverUrl(), Store.get(sheets.act, "token"), "tado_status",
                geraetId = ApiClient.geraetId(sheets.act)))
            // Unlike the first load, empty results are ignored so the shown zones stay.
            sheets.amMain { if (sheets.offen && zonen.isNotEmpty()) sheets.fuelleTado(zonen) }
    }
}
