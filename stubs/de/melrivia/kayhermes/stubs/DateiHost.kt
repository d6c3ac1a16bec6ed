// Stand-in for the fixed file hosts the app downloads from (alphacephei.com: the offline voice-model
// zip; avatar-host.example: the avatar video), not part of the app: serves the given files by path
// with their length. Their contents are made at run time: modellZip(), avatarVideo().
package de.melrivia.kayhermes.stubs

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class DateiHost(private val dateien: Map<String, ByteArray>) : Dispatcher() {
    override fun dispatch(request: RecordedRequest): MockResponse {
        val inhalt = dateien[request.requestUrl?.encodedPath] ?: return MockResponse().setResponseCode(404)
        return MockResponse().setBody(Buffer().write(inhalt))
    }

    companion object {
        /**
         * A model zip laid out as the real one: one root folder holding am/final.mdl and
         * conf/model.conf; 1.2 MB of random model bytes so that it passes ModelManager's size floor.
         */
        fun modellZip(wurzel: String): ByteArray {
            val aus = ByteArrayOutputStream()
            ZipOutputStream(aus).use { zip ->
                for ((name, inhalt) in listOf("am/final.mdl" to Random(1).nextBytes(1_200_000),
                        "conf/model.conf" to "--sample-frequency=16000\n".toByteArray())) {
                    zip.putNextEntry(ZipEntry("$wurzel/$name"))
                    zip.write(inhalt)
                    zip.closeEntry()
                }
            }
            return aus.toByteArray()
        }

        /** 200 kB standing in for the video (Robolectric's VideoView does not decode it). */
        fun avatarVideo(): ByteArray = Random(2).nextBytes(200_000)
    }
}
