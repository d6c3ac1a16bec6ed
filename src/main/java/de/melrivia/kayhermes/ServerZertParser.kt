package de.melrivia.kayhermes

import org.json.JSONObject

internal object ServerZertParser : (JSONObject) -> SheetLogik.ServerZert {
    /**
     * A missing or non-numeric "tage" yields 0.
     */
    override fun invoke(o: JSONObject) = SheetLogik.ServerZert(
        o.optString("name"),
        o.optInt("tage")
    )
}
