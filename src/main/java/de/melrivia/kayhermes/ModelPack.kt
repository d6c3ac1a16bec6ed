package de.melrivia.kayhermes

import java.io.File
import java.util.zip.ZipInputStream

/**
 * Androidunabhaengige Kern-Logik fuer das Vosk-Offline-Modell-Pack: Zip entpacken und die
 * Vollstaendigkeits-Pruefung. Der Android-Teil (Netz-Download, Pfadwahl) lebt in ModelManager
 * und ruft hier rein.
 */
object ModelPack {

    /**
     * Erkennt ein einheitliches Root-Verzeichnis: Liegen alle Eintraege mit Ordneranteil unter
     * genau EINEM Top-Ordner, ist das Root dieser Ordner mit "/", sonst "".
     */
    fun commonRoot(names: List<String>): String {
        // Names without "/" count as root-level files and contribute no top folder; e.g. "m/a",
        // "m/b/c" gives "m/", while adding "x/y" gives "".
        val tops = names.mapNotNull { n ->
            val t = n.substringBefore('/', "")
            t.ifBlank { null }
        }.distinct()
        return if (tops.size == 1) tops[0] + "/" else ""
    }

    /**
     * Entpackt [zip] nach [dest]. Entfernt ein einheitliches Root-Verzeichnis, damit die Modell-
     * Dateien unmittelbar unter [dest] landen. Liegt das Modell schon direkt
     * am Zip-Root, entsteht KEIN Doppel-Ordner. Schreibt Pfad-traversal-sicher (kein "..").
     * @return Anzahl geschriebener Dateien.
     */
    fun unzipModel(zip: File, dest: File, onProgress: (String) -> Unit = {}): Int {
        // 1. Namensliste fuer Root-Erkennung
        val names = ArrayList<String>()
        // A first pass collects all names because the stripped root can only be known once every
        // entry has been seen.
        ZipInputStream(zip.inputStream().buffered()).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                names += e.name
                e = zis.nextEntry
            }
        }
        val root = commonRoot(names)

        // 2. Entpacken (vorhandenes dest wird vollstaendig ersetzt)
        dest.deleteRecursively()
        dest.mkdirs()
        var n = 0
        val canonicalDest = dest.canonicalPath
        ZipInputStream(zip.inputStream().buffered()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                // Entries outside the common root keep their full name; the root directory entry
                // itself becomes empty and is skipped.
                val rel = if (root.isNotEmpty() && entry.name.startsWith(root)) entry.name.removePrefix(root) else entry.name
                if (rel.isNotEmpty()) {
                    val out = File(dest, rel)
                    // Path-Traversal-Schutz: Ziel muss unter dest liegen
                    val outPath = out.canonicalPath
                    // Comparing canonical paths with a trailing separator rejects "..", absolute
                    // names and sibling folders such as "dest2" that share the prefix.
                    if (outPath != canonicalDest && !outPath.startsWith(canonicalDest + File.separator)) {
                        throw SecurityException("Zip-Eintrag ausserhalb des Ziels: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        // Files may appear before their directory entry or without one, so parent
                        // folders are created here.
                        out.parentFile?.mkdirs()
                        out.outputStream().use { zis.copyTo(it) }
                        n++
                    }
                }
                entry = zis.nextEntry
            }
        }
        onProgress("$n Dateien entpackt")
        return n
    }

    /** Vollstaendigkeits-Check: am/final.mdl UND conf/model.conf vorhanden. */
    fun verify(dest: File): Boolean =
        File(dest, "am/final.mdl").exists() && File(dest, "conf/model.conf").exists()
}
