/*
 * Downloads a video to one fixed path and reports whether a usable copy is already there. file()
 * supplies the path that hasAvatar() checks and download() writes. download() streams over HTTP
 * into a ".part" sibling, renames it into place, and passes German status strings to the callback.
 * It blocks on network I/O, so callers must run it off the main thread.
 */
package de.melrivia.kayhermes

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/** Download + Cache des Avatars. */
object AvatarManager {
    const val AVATAR_URL = "https://avatar-host.example/gemma/gemma_en.mp4"

    fun file(ctx: Context): File {
        // Falls back to internal storage when no external files directory is available.
        val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
        return File(dir, "avatars/gemma_en.mp4")
    }

    /**
     * A file of 100 000 bytes or less counts as missing, so an empty or truncated file leads to
     * another download.
     */
    fun hasAvatar(ctx: Context): Boolean = file(ctx).let { it.exists() && it.length() > 100_000 }

    fun download(ctx: Context, onProgress: (String) -> Unit): File {
        val f = file(ctx)
        f.parentFile?.mkdirs()
        onProgress("Lade Avatar ...")
        val conn = URL(AVATAR_URL).openConnection() as HttpURLConnection
        // Connecting may take up to 10 s and each read up to 60 s; a timeout throws out of
        // download().
        conn.connectTimeout = 10_000; conn.readTimeout = 60_000
        conn.instanceFollowRedirects = true
        // This is -1 when the server sends no length, and then no percentage messages are sent.
        val total = conn.contentLengthLong
        // Loads into a side file first, so a dropped connection leaves nothing at the final path.
        val teil = File(f.path + ".part")
        conn.inputStream.use { input ->
            FileOutputStream(teil).use { out ->
                val buf = ByteArray(64 * 1024)
                // last starts at -10 so that the first chunk, even at 0 %, is already reported.
                var n: Int; var read = 0L; var last = -10
                while (input.read(buf).also { n = it } >= 0) {
                    out.write(buf, 0, n)
                    read += n
                    // Fortschritt nur in 10-%-Schritten melden
                    if (total > 0) {
                        val pct = (read * 100L / total).toInt()
                        // Example: total 5 000 000 and read 1 300 000 give 26 %; with last at 20
                        // this reports and sets last to 26, so the next report waits for 36.
                        if (pct >= last + 10) { onProgress("Lade Avatar ... $pct %"); last = pct }
                    }
                }
            }
        }
        teil.renameTo(f)
        onProgress("Avatar bereit.")
        return f
    }
}
