/*
 * Turns a JSON album listing into albums and pictures, selects the pictures of one album or of
 * all, and orders them for a slideshow with a seeded shuffle and a wrapping index. Picture
 * identity is the album/name pair, which is also the cache key, so equal ids count as one picture.
 */
package de.melrivia.kayhermes

import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

object FotoLogik {

    const val ALLE = "alle"
    const val WECHSEL_MS = 10_000L

    data class Bild(
        val album: String,
        val name: String,
        val bytes: Long = 0L,
        val zeit: Long = 0L,
    ) {
        val id: String get() = "$album/$name"
    }

    data class Album(val name: String, val bilder: List<Bild> = emptyList())

    fun alben(o: JSONObject?): List<Album> {
        /**
         * A missing object or array yields an empty list; albums and pictures with blank names are
         * skipped, and absent bytes or ts become 0.
         */
        val a = o?.optJSONArray("alben") ?: return emptyList()
        val out = mutableListOf<Album>()
        for (i in 0 until a.length()) {
            val ao = a.optJSONObject(i) ?: continue
            val name = ao.optString("name").trim()
            if (name.isEmpty()) continue
            val bilder = mutableListOf<Bild>()
            val ba = ao.optJSONArray("bilder") ?: JSONArray()
            for (j in 0 until ba.length()) {
                val bo = ba.optJSONObject(j) ?: continue
                val bn = bo.optString("name").trim()
                if (bn.isEmpty()) continue
                bilder += Bild(name, bn, bo.optLong("bytes"), bo.optLong("ts"))
            }
            out += Album(name, bilder)
        }
        return out
    }

    fun bilder(alben: List<Album>, wahl: String): List<Bild> {
        if (wahl == ALLE || wahl.isBlank()) {
            return alben.flatMap { it.bilder }
        }
        return alben.firstOrNull { it.name == wahl }?.bilder ?: emptyList()
    }

    /**
     * The same seed and input always give the same order; the second pass swaps a picture out of a
     * run of equal ids with the next differing one, and leaves it when none follows.
     */
    fun gemischt(bilder: List<Bild>, seed: Long): List<Bild> {
        if (bilder.size < 2) return bilder
        val r = Random(seed)
        val l = bilder.toMutableList()
        for (i in l.size - 1 downTo 1) {
            val j = r.nextInt(i + 1)
            val t = l[i]; l[i] = l[j]; l[j] = t
        }
        if (l.size > 2) {
            for (i in 1 until l.size) {
                if (l[i].id == l[i - 1].id) {
                    var j = i + 1
                    while (j < l.size && l[j].id == l[i].id) j++
                    if (j < l.size) {
                        val t = l[i]; l[i] = l[j]; l[j] = t
                    }
                }
            }
        }
        return l
    }

    fun naechster(index: Int, anzahl: Int): Int =
        if (anzahl <= 0) 0 else (index + 1) % anzahl

    fun label(alben: List<Album>, wahl: String): String {
        val n = bilder(alben, wahl).size
        val name = if (wahl == ALLE || wahl.isBlank()) "Alle Alben"
        else alben.firstOrNull { it.name == wahl }?.name ?: "Alle Alben"
        val w = if (n == 1) "Bild" else "Bilder"
        return "$name · $n $w"
    }

    /** Top-Level-Ordner direkt unter dem Stammordner → Albumname, sonst "" (Bild liegt lose). */
    fun albumAusPfad(relativerPfad: String): String {
        // Example: \Urlaub\a.jpg becomes Urlaub/a.jpg and yields Urlaub, while a.jpg and ./a.jpg
        // yield an empty string.
        val p = relativerPfad.replace('\\', '/').trimStart('/')
        val slash = p.indexOf('/')
        if (slash <= 0) return ""
        val seg = p.substring(0, slash).trim()
        return if (seg.isEmpty() || seg == ".") "" else seg
    }

    fun cacheSchluessel(b: Bild): String = b.id
}
